package com.meta.spatial.runtime

import com.meta.spatial.core.Vector2

/**
 * Normalized UV window applied to a layer's content.
 *
 * All four edges live in the [0, 1] range, with `(0, 0)` = top-left and `(1, 1)` = bottom-right.
 * [left] must be `<= right` and [top] must be `<= bottom`; a violation throws at construction.
 * Degenerate `left == right` or `top == bottom` produces a zero-size region.
 *
 * `Crop(left = 0.2, right = 0.8)` starts sampling at 20% of the width and ends at 80%.
 */
class Crop(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 1f,
    val bottom: Float = 1f,
) {
    /**
     * Comparisons with NaN are false, so a NaN edge also fails these checks and throws.
     */
    init {
        require(0f <= left && left <= 1f && 0f <= right && right <= 1f && left <= right) {
            "Crop left/right must satisfy 0 <= left <= right <= 1, got left=$left right=$right"
        }
        require(0f <= top && top <= 1f && 0f <= bottom && bottom <= 1f && top <= bottom) {
            "Crop top/bottom must satisfy 0 <= top <= bottom <= 1, got top=$top bottom=$bottom"
        }
    }

    /** Normalized horizontal extent of the cropped region (`right - left`). */
    internal val width: Float
        get() = right - left

    /** Normalized vertical extent of the cropped region (`bottom - top`). */
    internal val height: Float
        get() = bottom - top

    /** Top-left UV corner. */
    internal fun minUV(): Vector2 = Vector2(left, top)

    /** Bottom-right UV corner. */
    internal fun maxUV(): Vector2 = Vector2(right, bottom)

    companion object {
        /** Identity crop: the full content. */
        @JvmField val NONE: Crop = Crop()

        /**
         * Inverse helper: given a target placement aspect [ratio] (width / height) and the
         * content's natural aspect [contentAspect] (also width / height), return a symmetric crop
         * that preserves the content center. Use when content should fill a non-matching panel.
         * `ratio == contentAspect` yields the full content; wider panels crop top/bottom, taller
         * panels crop left/right. Non-positive inputs return [NONE].
         */
        @JvmStatic
        fun aspect(ratio: Float, contentAspect: Float = 1f): Crop {
            // Also keeps the divisions below off zero, since a zero ratio or aspect would make a
            // denominator zero.
            if (ratio <= 0f || contentAspect <= 0f) return NONE
            // Dividing the smaller aspect by the larger keeps the quotient in (0, 1], so halfFrac
            // stays in [0, 0.5) and the init checks pass.
            return if (ratio >= contentAspect) {
                // ratio 2, contentAspect 1: halfFrac = (1 - 0.5) / 2 = 0.25, giving top 0.25 and
                // bottom 0.75.
                val halfFrac = (1f - contentAspect / ratio) / 2f
                Crop(left = 0f, top = halfFrac, right = 1f, bottom = 1f - halfFrac)
            } else {
                // ratio 0.5, contentAspect 1: halfFrac = 0.25, giving left 0.25 and right 0.75.
                val halfFrac = (1f - ratio / contentAspect) / 2f
                Crop(left = halfFrac, top = 0f, right = 1f - halfFrac, bottom = 1f)
            }
        }
    }
}
