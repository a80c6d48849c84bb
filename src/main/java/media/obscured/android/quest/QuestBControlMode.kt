/*
 * Control-visibility modes; pressing B hides visible controls and otherwise pins them.
 */
package media.obscured.android.quest

enum class QuestBControlMode {
    AUTOMATIC,
    PINNED,
    HIDDEN,
    ;

    fun afterBPress(controlsVisible: Boolean): QuestBControlMode = if (controlsVisible) HIDDEN else PINNED
}
