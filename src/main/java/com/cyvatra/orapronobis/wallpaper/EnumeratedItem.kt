package com.cyvatra.orapronobis.wallpaper

import android.net.Uri

/** One enumerated row in a folder. */
data class EnumeratedItem(val name: String, val uri: Uri)
