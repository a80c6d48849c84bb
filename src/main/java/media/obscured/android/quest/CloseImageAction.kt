/*
 * Zero-argument callback that asks the given controller to close the image each time it is
 * invoked.
 */
package media.obscured.android.quest

internal class CloseImageAction(
    private val controller: QuestController,
) : () -> Unit {
    override fun invoke() {
        controller.closeImage()
    }
}
