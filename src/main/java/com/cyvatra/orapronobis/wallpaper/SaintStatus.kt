/*
 * Holds a standing in string form, a name and an optional cause.
 */
package com.cyvatra.orapronobis.wallpaper

data class SaintStatus(val standing: String, val name: String, val cause: String?)
