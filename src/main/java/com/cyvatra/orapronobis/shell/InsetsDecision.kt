/*
 * Turns one insets pass into the WebView's margins. The system-bar insets arrive with cutouts
 * already merged, so each side takes its own value; the navigation bar's bottom comes separately
 * and the larger bottom wins; a top of 0 falls back to the status bar height.
 */
package com.cyvatra.orapronobis.shell

object InsetsDecision {

    data class Margins(val left: Int, val top: Int, val right: Int, val bottom: Int)

    @JvmStatic
    fun compute(top: Int, bottom: Int, left: Int, right: Int, navigationBottom: Int, statusBarHeight: Int): Margins =
        Margins(left, if (top > 0) top else statusBarHeight, right, maxOf(bottom, navigationBottom))
}
