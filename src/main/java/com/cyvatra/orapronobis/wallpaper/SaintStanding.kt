/*
 * Outcomes for today's saint, each turned into a string by SaintStandingDecision.wire.
 */
package com.cyvatra.orapronobis.wallpaper

enum class SaintStanding { FILED, FILED_THIS_PASS, REFILED_THIS_PASS, FAILED, NOT_ON_PHONE, NOT_STOCKED }
