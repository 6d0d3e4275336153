/*
 * Launches MainActivity through Host and checks one instance. The test confirms that the
 * OraDayBridge plugin is registered and that the app_ground colour paints both the status bar and
 * the window background. It then checks that each window-insets pass sets the WebView's margins
 * from that pass's insets alone.
 */
package com.cyvatra.orapronobis

import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchRegistersPluginPaintsGroundAndSetsMarginsOnEachInsetsPass() {
        val activity = Host.launch().get()
        assertNotNull(activity.bridge.getPlugin("OraDayBridge"))
        val ground = activity.getColor(R.color.app_ground)
        assertEquals(ground, activity.window.statusBarColor)
        assertEquals(ground, (activity.window.decorView.background as ColorDrawable).color)

        val webView = activity.bridge.webView
        // Builds insets with the status bar on top, the navigation bar at the bottom and a cutout
        // on the left, and dispatches them from the decor view down to the WebView.
        fun pass(top: Int, nav: Int, cutoutLeft: Int) = ViewCompat.dispatchApplyWindowInsets(
            activity.window.decorView,
            WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, top, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, nav))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(cutoutLeft, 0, 0, 0))
                .build(),
        )
        pass(63, 126, 0)
        var lp = webView.layoutParams as ViewGroup.MarginLayoutParams
        assertEquals(listOf(0, 63, 0, 126), listOf(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin))
        // Second pass with 80 top, no navigation bar and a 90 left cutout: expecting 90, 80, 0, 0
        // shows that the bottom margin drops back to 0, so margins from the first pass are not
        // kept.
        pass(80, 0, 90)
        lp = webView.layoutParams as ViewGroup.MarginLayoutParams
        assertEquals(listOf(90, 80, 0, 0), listOf(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin))
    }
}
