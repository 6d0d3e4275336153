package com.cyvatra.orapronobis

import android.content.pm.PackageInfo
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** Launches MainActivity as Android does, on a WebView provider recent enough for Capacitor. */
object Launch {
    fun mainActivity(): ActivityController<MainActivity> {
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "124.0.6367.82"
            },
        )
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }
}
