/*
 * Computes wallpaper geometry in integers. fitFrame picks a canvas from the portrait display
 * candidates and centres the artwork inside it, leaving letterbox bars. fillFrame returns a crop
 * of the source, anchored at the top, at the display's aspect. Both return plain data frames and
 * keep no state, so they can be called in any order.
 */
package com.cyvatra.orapronobis.wallpaper

/**
 * Pure letterbox geometry for wallpaper frames.
 *
 * Has no framework dependency, so the fit maths can be tested on a plain JVM. Callers feed it a
 * [DisplayCandidate] list and draw with the frame it describes.
 */
object WallpaperFitDecision {

    /** One display's size in pixels. */
    data class DisplayCandidate(val widthPx: Int, val heightPx: Int)

    /**
     * The canvas plus where the scaled image is drawn inside it. The area outside the drawn
     * rectangle is left as letterbox bars.
     */
    data class FitFrame(
        val canvasWidth: Int,
        val canvasHeight: Int,
        val drawnLeft: Int,
        val drawnTop: Int,
        val drawnWidth: Int,
        val drawnHeight: Int,
        /** The desired size hints for the wallpaper: the canvas size this frame renders. */
        val desiredWidth: Int,
        val desiredHeight: Int,
    )

    /** A crop rectangle in source-image pixels. */
    data class FillFrame(
        val left: Int,
        val top: Int,
        val width: Int,
        val height: Int,
        /** The display size the crop was computed for. */
        val desiredWidth: Int,
        val desiredHeight: Int,
    )

    /**
     * The canvas for a letterboxed wallpaper. Only portrait (or square) candidates with a positive
     * size are considered; the canvas takes the widest aspect among them and the largest width of
     * the candidates sharing that aspect. The artwork is scaled to fit inside it and centred.
     */
    fun fitFrame(
        artworkWidth: Int,
        artworkHeight: Int,
        candidates: List<DisplayCandidate>,
    ): FitFrame {
        /**
         * Landscape displays and displays reporting a zero or negative size are dropped, so of a
         * 1080x2400 and a 2400x1080 report only the first remains.
         */
        val reported = candidates.filter { it.widthPx > 0 && it.heightPx > 0 && it.widthPx <= it.heightPx }
        if (reported.isEmpty() || artworkWidth <= 0 || artworkHeight <= 0) {
            // No usable display or no usable artwork size: draw 1:1, exactly as uploaded.
            return FitFrame(artworkWidth, artworkHeight, 0, 0, artworkWidth, artworkHeight, artworkWidth, artworkHeight)
        }
        // Widest aspect, the first listed on a tie; then the widest candidate with exactly that
        // aspect. Ratios are compared by cross-multiplication to stay exact.
        val focus = reported.reduce { tallest, candidate ->
            if (candidate.widthPx.toLong() * tallest.heightPx > tallest.widthPx.toLong() * candidate.heightPx)
                candidate else tallest
        }
        /**
         * Displays with the same aspect but different sizes all pass, such as 1080x2400 and
         * 1440x3200 (both 9:20), so the canvas takes the larger one.
         */
        val sameRatio = reported.filter {
            it.widthPx.toLong() * focus.heightPx == focus.widthPx.toLong() * it.heightPx
        }
        val side = sameRatio.maxOf { it.widthPx }
        /**
         * The height comes from the width and the focus aspect: side 1440 with focus 1080x2400
         * gives 1440 / 0.45 = 3200, and the floor of 1 stops rounding from reaching zero.
         */
        val height = maxOf(1, Math.round(side / (focus.widthPx.toDouble() / focus.heightPx.toDouble())).toInt())
        // Fit inside the canvas, centred: the limiting edge matches exactly, the other is scaled.
        val drawnWidth: Int
        val drawnHeight: Int
        /**
         * Compares the artwork's aspect with the canvas's: a 2000x2000 image on a 1440x3200 canvas
         * gives 2000*1440 <= 2000*3200, so width limits, and it is drawn at 1440x1440 with
         * drawnTop (3200-1440)/2 = 880.
         */
        if (artworkHeight.toLong() * side <= artworkWidth.toLong() * height) {
            drawnWidth = side
            // Integer division floors, so the scaled edge can come up to one pixel short, and
            // maxOf keeps it at least 1 for extreme aspects.
            drawnHeight = maxOf(1, (artworkHeight.toLong() * side / artworkWidth).toInt())
        } else {
            drawnHeight = height
            drawnWidth = maxOf(1, (artworkWidth.toLong() * height / artworkHeight).toInt())
        }
        return FitFrame(
            canvasWidth = side,
            canvasHeight = height,
            drawnLeft = (side - drawnWidth) / 2,
            drawnTop = (height - drawnHeight) / 2,
            drawnWidth = drawnWidth,
            drawnHeight = drawnHeight,
            desiredWidth = side,
            desiredHeight = height,
        )
    }

    /**
     * The crop for the full-bleed path: the full artwork width and the height that matches the
     * display's aspect, taken from the top of the image. Where that height passes the artwork's,
     * the full height and the width that matches the aspect are taken, centred.
     */
    fun fillFrame(
        artworkWidth: Int,
        artworkHeight: Int,
        displayWidth: Int,
        displayHeight: Int,
    ): FillFrame {
        if (artworkWidth <= 0 || artworkHeight <= 0 || displayWidth <= 0 || displayHeight <= 0) {
            // Invalid sizes give the whole artwork, with negative sizes clamped to 0 and a desired
            // size of zero.
            return FillFrame(0, 0, maxOf(0, artworkWidth), maxOf(0, artworkHeight), 0, 0)
        }
        // A 3000-wide artwork for a 1080x2400 display gives 3000*2400/1080 = 6666, which a
        // 4000-high image clamps to 4000; the width then narrows to 4000*1080/2400 = 1800.
        val fullWidthH = artworkWidth.toLong() * displayHeight / displayWidth
        val cropH = fullWidthH.toInt().coerceIn(1, artworkHeight)
        val cropW = if (fullWidthH <= artworkHeight) artworkWidth
            else (artworkHeight.toLong() * displayWidth / displayHeight).toInt().coerceIn(1, artworkWidth)
        return FillFrame(
            left = (artworkWidth - cropW) / 2,
            top = 0,
            width = cropW,
            height = cropH,
            desiredWidth = displayWidth,
            desiredHeight = displayHeight,
        )
    }
}
