/*
 * For every gesture, reports player interaction to the controller on the first pointer down.
 * requireUnconsumed is false, so this also fires for downs that child elements have already
 * consumed, and this handler does not consume the down itself.
 */
package media.obscured.android.quest

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputScope

internal class QuestAppGestureHandler(
    private val controller: QuestController,
) {
    suspend fun PointerInputScope.handleGestures() {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false)
            controller.notePlayerInteraction()
        }
    }
}
