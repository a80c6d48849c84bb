/*
 * Lists whether content is mono or holds two views placed side by side or stacked.
 */
package media.obscured.android.quest

enum class QuestStereoLayout {
    MONO,
    SIDE_BY_SIDE,
    TOP_BOTTOM,
}
