/*
 * Holds a rotation in degrees and horizontal and vertical flip flags, defaulting to no rotation
 * and no flips.
 */
package media.obscured.android.data

data class ImageOrientationTransform(
    val rotationDegrees: Float = 0f,
    val flipHorizontal: Boolean = false,
    val flipVertical: Boolean = false,
)
