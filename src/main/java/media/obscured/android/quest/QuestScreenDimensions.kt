/*
 * An immutable pair of float width and height, with value-based equality.
 */
package media.obscured.android.quest

internal data class QuestScreenDimensions(
    val width: Float,
    val height: Float,
)
