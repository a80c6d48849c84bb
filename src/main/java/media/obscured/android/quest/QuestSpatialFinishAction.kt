package media.obscured.android.quest

/**
 * Finishes the activity; passed to the controller and as onExitApp.
 */
private class QuestSpatialFinishAction(
    private val activity: QuestSpatialActivity,
) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
