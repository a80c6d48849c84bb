/*
 * Waits for the press to end, whether it is released or cancelled, and then stops the thumbnail
 * preview on the controller.
 */
package media.obscured.android.quest

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

internal class MediaCardPressHandler(
    private val controller: QuestController,
) {
    suspend fun PressGestureScope.handlePress(offset: Offset) {
        // The returned release flag is ignored, so the preview stops in both cases.
        tryAwaitRelease()
        controller.stopThumbnailPreview()
    }
}
