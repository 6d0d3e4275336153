/*
 * On app open, starts a sync and enqueues the sync worker, both with the application context.
 */
package com.cyvatra.orapronobis.wallpaper

import android.content.Context

/**
 * On app open: trigger [WallpaperSync] and make sure the sync worker is enqueued.
 */
object WallpaperBootstrap {

    @JvmStatic
    fun onAppOpen(context: Context) {
        val app = context.applicationContext
        WallpaperSync.trigger(app)
        // Enqueueing is wrapped so a failure never breaks app opening.
        try {
            WallpaperSyncWorker.enqueueOnce(app)
        } catch (_: Exception) {
            // Best effort: a failure to enqueue the worker is ignored.
        }
    }
}
