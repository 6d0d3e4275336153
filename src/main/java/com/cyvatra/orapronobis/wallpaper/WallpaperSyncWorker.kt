/*
 * The daily wallpaper sync: unique periodic work whose first run comes at the next 05:00
 * (MorningDelay), and whose run is the same pass as WallpaperSync.trigger.
 */
package com.cyvatra.orapronobis.wallpaper

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.time.LocalTime
import java.util.concurrent.TimeUnit

class WallpaperSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        WallpaperSync.runPass(applicationContext)
        return Result.success()
    }

    companion object {
        const val UNIQUE_NAME = "opn-wallpaper-sync"

        /** Enqueue the daily work once; an enqueued one is kept as it is. */
        fun enqueueOnce(context: Context) {
            val now = LocalTime.now()
            val request = PeriodicWorkRequestBuilder<WallpaperSyncWorker>(1, TimeUnit.DAYS)
                .setInitialDelay(MorningDelay.minutesUntil(now.hour, now.minute), TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(UNIQUE_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
