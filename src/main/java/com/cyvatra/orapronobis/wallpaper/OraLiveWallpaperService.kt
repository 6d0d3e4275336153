/*
 * Runs a live wallpaper. Its engine picks one image from the phone's image folder, decodes it
 * sub-sampled to the surface, shapes it for fill or fit, and posts it. Surface callbacks replay
 * the standing image, and a visible callback after a hidden stretch advances. The engine keeps one
 * shaped frame, keyed by file, surface size and fit mode, so that replays skip decoding. It drops
 * that frame when hidden or when the surface is destroyed. Every non-preview draw, replay, empty
 * folder or failure writes a preferences record whose draw count grows by one from the prior
 * record.
 */
package com.cyvatra.orapronobis.wallpaper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder

/**
 * "Ora" as a Live Wallpaper: a WallpaperService.Engine draws one of the phone's
 * images, shaped to the surface.
 *
 * A visibility resume that follows a hidden stretch advances to the next image;
 * surface creation and changes replay the standing image. Preview frames never
 * advance and are never held. Everything else replays the held frame at the same
 * surface size and fit mode.
 *
 * State lives in SharedPreferences as a small record (drawn filename + when + draw
 * count + set count + outcome) so the draw can be reported and observed.
 */
class OraLiveWallpaperService : WallpaperService() {

    /**
     * Each call returns a new engine, so the held frame and visibility flag belong to that engine
     * alone.
     */
    override fun onCreateEngine(): Engine = OraEngine()

    inner class OraEngine : Engine() {

        // The shaped frame drawn at the last surface size + fit. Held so ordinary
        // replays reuse it; an advance replaces it.
        private var heldFrame: Bitmap? = null
        // Has the form "file|WxH|fitMode" for the held frame. It is null whenever no frame is
        // held.
        private var heldKey: String? = null
        // Starts false, so the first visible callback also counts as a return from hidden and
        // advances. Repeated visible callbacks with no hide in between do not advance.
        private var engineVisible = false

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            // Replays the standing image, so a recreated surface shows the same picture.
            draw(advance = false)
        }

        override fun onSurfaceChanged(
            holder: SurfaceHolder,
            format: Int,
            width: Int,
            height: Int,
        ) {
            super.onSurfaceChanged(holder, format, width, height)
            // A new size changes the frame key, so this normally decodes and shapes afresh instead
            // of reusing the held frame.
            draw(advance = false)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            if (visible) {
                if (!engineVisible) {
                    engineVisible = true
                    draw(advance = true) // shown again after being hidden → a fresh image
                }
            } else {
                // Clearing the flag arms the next visible callback to advance.
                engineVisible = false
                // Nothing drawn while hidden: drop the frame so the process does not
                // carry bitmap memory for nobody. Reruns on the next draw.
                releaseFrame()
            }
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            // Clearing the flag makes the first visible callback on a new surface advance. The
            // frame is released before super tears the surface down.
            engineVisible = false
            releaseFrame()
            super.onSurfaceDestroyed(holder)
        }

        private fun releaseFrame() {
            // Recycles only a still-live bitmap. The key is cleared too, so no later key
            // comparison can match a frame that is gone.
            heldFrame?.takeIf { !it.isRecycled }?.recycle()
            heldFrame = null
            heldKey = null
        }

        /**
         * Draws one frame. [advance] = whether to move on to the next image (see
         * [LiveAdvanceDecision]); previews never advance regardless. Every decode is
         * sub-sampled to the surface size.
         */
        private fun draw(advance: Boolean) {
            var decoded: Bitmap? = null
            var shaped: Bitmap? = null
            try {
                val holder = surfaceHolder
                // An invalid or empty surface returns before any drawing or record writing.
                if (!holder.surface.isValid) return
                val frame = holder.surfaceFrame
                val surfW = frame.width()
                val surfH = frame.height()
                if (surfW <= 0 || surfH <= 0) return

                val ctx = this@OraLiveWallpaperService
                val prefs = WallpaperSettingsStore.prefs(ctx)
                val phone = WallpaperSettingsStore.read(prefs)
                // The prior record supplies the drawn name that standing and advancing start from,
                // and the counts the new record builds on.
                val prior = WallpaperSettingsStore.readLiveWallpaper(prefs)
                val entries = WallpaperApplyCore.phoneImages(ctx, phone.phoneRoot)
                // Each entry pairs a name with its URI. Picking works on names only.
                val files = entries.map { it.first }
                if (files.isEmpty()) {
                    drawSolidFrame(holder)
                    if (!isPreview) {
                        // The prior drawn name is kept and the set count becomes 0.
                        writeRecord(prefs, prior, prior.drawnName, 0, LiveWallpaperRecord.OUTCOME_NO_IMAGES)
                    }
                    return
                }
                val file = when {
                    // A preview always shows the first image, and a null pick also falls back to
                    // it.
                    isPreview -> files.first()
                    advance -> LiveAdvanceDecision.advance(files, prior.drawnName)
                    else -> LiveAdvanceDecision.standing(files, prior.drawnName)
                } ?: files.first()
                // Example: "a.jpg|1080x2400|fill". A change in file, size or fit mode misses the
                // held frame.
                val key = "$file|${surfW}x$surfH|${phone.fitMode}"

                val held = heldFrame
                // Previews never reuse the held frame. A replay still writes a record, so the draw
                // count rises on every non-preview draw.
                if (!isPreview && held != null && heldKey == key && !held.isRecycled) {
                    postFrame(holder, held)
                    writeRecord(prefs, prior, file, files.size, LiveWallpaperRecord.OUTCOME_DRAWN)
                    return
                }

                // Map the picked name back to its URI: the first entry bearing it.
                val uri = entries.first { it.first == file }.second

                // A null result, from unreadable bounds or a stream that would not open, becomes
                // an exception so the catch block records the failure.
                decoded = decodeSampled(uri, surfW, surfH)
                val source = decoded
                    ?: throw IllegalStateException("undecodable") // graceful path

                // Shaping returns a new bitmap. It is kept in the local so the finally block can
                // recycle it if a later step throws.
                val shapedBitmap = shapeFrame(source, phone.fitMode, surfW, surfH)
                shaped = shapedBitmap
                postFrame(holder, shapedBitmap)
                if (isPreview) {
                    // A preview frame is never held — recycle rather than leak.
                    if (!shapedBitmap.isRecycled) shapedBitmap.recycle()
                } else {
                    // Recycles the previous held frame before the new bitmap replaces it. The new
                    // bitmap is a separate object, so it survives.
                    releaseFrame()
                    heldFrame = shapedBitmap
                    heldKey = key
                }
                if (!source.isRecycled) source.recycle()
                // Preview frames must not move the recorded draw.
                if (!isPreview) {
                    writeRecord(prefs, prior, file, files.size, LiveWallpaperRecord.OUTCOME_DRAWN)
                }
            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                // A failed draw is recorded instead of tearing the engine down.
                try {
                    // Only non-preview failures are recorded. The prior drawn name and set count
                    // are kept, and the outcome carries the exception's simple class name.
                    if (!isPreview) {
                        val ctx = this@OraLiveWallpaperService
                        val prefs = WallpaperSettingsStore.prefs(ctx)
                        val prior = WallpaperSettingsStore.readLiveWallpaper(prefs)
                        writeRecord(
                            prefs,
                            prior,
                            prior.drawnName,
                            prior.setCount,
                            LiveWallpaperRecord.outcomeFailed(e.javaClass.simpleName),
                        )
                    }
                } catch (ignored: Exception) {
                    // Even the record write failing must not tear the engine down.
                }
            } finally {
                // Runs on every path. On early returns decoded is still null, so nothing is
                // recycled.
                decoded?.recycle()
                // The shaped bitmap survives only if it became the held frame. Otherwise, for
                // example when posting threw, it is recycled here.
                if (shaped !== heldFrame) shaped?.takeIf { !it.isRecycled }?.recycle()
            }
        }

        // Reads the image's bounds first, then decodes pixels with a power-of-two inSampleSize. It
        // returns null when the bounds come back non-positive, for example when the first stream
        // cannot be opened.
        private fun decodeSampled(uri: Uri, surfW: Int, surfH: Int): Bitmap? {
            val resolver = contentResolver
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, bounds)
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            val longSide = maxOf(bounds.outWidth, bounds.outHeight)
            val want = maxOf(surfW, surfH)
            var bucket = 1
            // Keeps doubling while the next halving still leaves at least twice the surface's long
            // side. Example: a 12000 px image on a 1080x2400 surface gives 6000 >= 4800, so bucket
            // becomes 2. Then 3000 < 4800 stops the loop, and decoding runs at 6000 px.
            while (want > 0 && longSide / (bucket * 2) >= want * 2) bucket *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = bucket }
            return resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, opts)
            }
        }

        /**
         * Shapes the bitmap to the exact surface: fill = crop via src-rect; fit =
         * reuse the static path's contain-composite.
         */
        private fun shapeFrame(source: Bitmap, fitMode: String, surfW: Int, surfH: Int): Bitmap {
            // Fill crops: the source rect from fillFrame is scaled onto the whole surface with
            // bitmap filtering, so the output is exactly surfW by surfH.
            if (fitMode == WallpaperSettings.FIT_FILL) {
                val frame = WallpaperFitDecision.fillFrame(source.width, source.height, surfW, surfH)
                val out = Bitmap.createBitmap(surfW, surfH, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(out)
                val paint = Paint(Paint.FILTER_BITMAP_FLAG)
                canvas.drawBitmap(
                    source,
                    Rect(frame.left, frame.top, frame.left + frame.width, frame.top + frame.height),
                    Rect(0, 0, surfW, surfH),
                    paint,
                )
                return out
            }
            // Passes the surface as the only display candidate and leaves compositing to the
            // helper the static path uses.
            val frame = WallpaperFitDecision.fitFrame(
                source.width,
                source.height,
                listOf(WallpaperFitDecision.DisplayCandidate(surfW, surfH)),
            )
            return WallpaperApplyCore.composeFitBitmap(source, frame)
        }

        // Draws unscaled at the origin, so the bitmap is expected to match the surface already.
        // When lockCanvas returns null, nothing is drawn and nothing is unlocked.
        private fun postFrame(holder: SurfaceHolder, bitmap: Bitmap) {
            var canvas: Canvas? = null
            try {
                canvas = holder.lockCanvas()
                canvas?.drawBitmap(bitmap, 0f, 0f, null)
            } finally {
                if (canvas != null) holder.unlockCanvasAndPost(canvas)
            }
        }

        private fun drawSolidFrame(holder: SurfaceHolder) {
            var canvas: Canvas? = null
            try {
                canvas = holder.lockCanvas()
                // Fills the surface with a fixed colour when there are no images to show.
                canvas?.drawColor(Color.rgb(10, 10, 14))
            } finally {
                if (canvas != null) holder.unlockCanvasAndPost(canvas)
            }
        }

        // Builds a new record every call, with drawCount one above the prior count and the current
        // time. setCount may be null.
        private fun writeRecord(
            prefs: android.content.SharedPreferences,
            prior: LiveWallpaperRecord,
            drawnName: String?,
            setCount: Int?,
            outcome: String,
        ) {
            WallpaperSettingsStore.writeLiveDraw(
                prefs,
                LiveWallpaperRecord(
                    drawnName = drawnName,
                    drawnAtMs = System.currentTimeMillis(),
                    drawCount = prior.drawCount + 1,
                    setCount = setCount,
                    outcome = outcome,
                ),
            )
        }
    }
}
