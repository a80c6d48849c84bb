/*
 * Supplies the activity's current crash context each time it is called, by delegating to
 * crashContext.
 */
package media.obscured.android.quest

internal class QuestSpatialCrashContextProvider(
    private val activity: QuestSpatialActivity,
) : () -> QuestCrashContext {
    override fun invoke(): QuestCrashContext = activity.crashContext()
}
