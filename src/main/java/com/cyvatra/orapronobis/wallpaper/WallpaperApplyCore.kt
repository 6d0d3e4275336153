/*
 * Draws a fitted wallpaper bitmap from a decision's frame and lists the phone images known to
 * MediaStore. composeFitBitmap paints three layers onto a fresh ARGB canvas: a stretched and
 * blurred backdrop, a light black dim, and the whole artwork in the frame's drawn rect.
 * phoneImages gets the relative path from FilingDecision and returns an empty list when that path
 * is null. Otherwise it queries MediaStore for that path.
 */
package com.cyvatra.orapronobis.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.provider.MediaStore
import kotlin.math.max

/**
 * Android-side realization of a chosen [WallpaperFitDecision]: bitmap composition and enumeration of
 * the phone images registered in MediaStore.
 */
object WallpaperApplyCore {

    /**
     * Renders `[artwork]` into the chosen `[frame]`'s canvas: a stretched, blurred copy fills the whole
     * canvas, is dimmed slightly, and the uncropped artwork is drawn on top at the frame's drawn rect.
     */
    fun composeFitBitmap(artwork: Bitmap, frame: WallpaperFitDecision.FitFrame): Bitmap {
        val out = Bitmap.createBitmap(frame.canvasWidth, frame.canvasHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // Bitmap filtering smooths both the stretched backdrop and the scaled foreground.
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        val fullFrame = Rect(0, 0, frame.canvasWidth, frame.canvasHeight)

        // Blur fill: stretch the artwork over the frame, then blur by scaling down and up twice,
        // then a light dim so the foreground reads.
        canvas.drawBitmap(artwork, null, fullFrame, paint)
        // The canvas is cut to one twelfth of its size, so 1080x2400 becomes 90x200. max(1, …)
        // keeps each side at least 1 px, because createScaledBitmap rejects a size of zero.
        val tinyW = max(1, frame.canvasWidth / 12)
        val tinyH = max(1, frame.canvasHeight / 12)
        // At this point out holds only the stretched artwork, so it is the source for the blur;
        // the second shrink-and-grow round softens it further.
        var blurred = Bitmap.createScaledBitmap(out, tinyW, tinyH, true)
        blurred = Bitmap.createScaledBitmap(blurred, frame.canvasWidth, frame.canvasHeight, true)
        blurred = Bitmap.createScaledBitmap(blurred, tinyW, tinyH, true)
        blurred = Bitmap.createScaledBitmap(blurred, frame.canvasWidth, frame.canvasHeight, true)
        // The blurred layer has the canvas's full size, so it covers the stretched fill
        // completely.
        canvas.drawBitmap(blurred, 0f, 0f, null)
        val dim = Paint().apply {
            color = Color.BLACK
            // An alpha of 32 out of 255 is roughly a 12.5% black overlay.
            alpha = 32
        }
        canvas.drawRect(fullFrame, dim)

        // Foreground: the artwork whole, at the decision's exact rect.
        val dst = Rect(
            frame.drawnLeft,
            frame.drawnTop,
            frame.drawnLeft + frame.drawnWidth,
            frame.drawnTop + frame.drawnHeight,
        )
        // A null source rect draws the whole artwork, scaled into dst.
        canvas.drawBitmap(artwork, null, dst, paint)
        return out
    }

    /**
     * The images under the phone's relative path in MediaStore, as (display name, content uri) pairs
     * sorted by name. De-duplicated by display name: the first hit wins.
     */
    fun phoneImages(context: Context, phoneRoot: String): List<Pair<String, Uri>> {
        val relPath = FilingDecision.relativePath(phoneRoot, "phone") ?: return emptyList()
        val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME)
        // The query accepts the relative path both with and without a trailing slash.
        val relFilter = "$relPath/"
        val selection = "RELATIVE_PATH=? OR RELATIVE_PATH=?"
        val found = ArrayList<Pair<String, Uri>>()
        // If the query returns null, the block is skipped and the result is empty.
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            arrayOf(relFilter, relPath),
            "${MediaStore.Images.Media.DISPLAY_NAME} ASC",
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            while (cursor.moveToNext()) {
                // Each content uri is the images collection uri with the row's id appended.
                val uri = Uri.withAppendedPath(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    cursor.getLong(idCol).toString(),
                )
                found.add(cursor.getString(nameCol) to uri)
            }
        }
        // The rows are already in ascending name order, and distinctBy keeps the first of each
        // name without changing that order.
        return found.distinctBy { it.first }
    }
}
