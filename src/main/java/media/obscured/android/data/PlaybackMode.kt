/*
 * Two playback modes; PlaybackMomentState defaults to ORIGINAL, the first constant.
 */
package media.obscured.android.data

enum class PlaybackMode {
    ORIGINAL,
    CUSTOM
}
