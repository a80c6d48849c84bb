/*
 * Callback that finishes the given spatial activity when it is invoked.
 */
package media.obscured.android.quest

internal class QuestSpatialFinishAction(
    private val activity: QuestSpatialActivity,
) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
