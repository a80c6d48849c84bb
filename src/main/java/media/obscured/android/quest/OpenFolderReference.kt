/*
 * Callback that forwards the string it receives to the controller's openFolder.
 */
package media.obscured.android.quest

internal class OpenFolderReference(private val receiver: QuestController) : Function1<String, Unit> {
    override operator fun invoke(p1: String) {
        receiver.openFolder(p1)
    }
}
