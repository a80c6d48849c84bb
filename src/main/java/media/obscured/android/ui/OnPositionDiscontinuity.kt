/*
 * After a user seek, records the new position as a "seek" checkpoint.
 */
package media.obscured.android.ui

internal suspend fun AppViewModel.onPositionDiscontinuity() {
    checkpointPlayback("seek")
}
