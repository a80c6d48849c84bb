package media.obscured.android.quest

/**
 * Horizontal stereo eye assignment for a packed side-by-side frame.
 *
 * [NORMAL] keeps the halves in their order; [REVERSED] swaps them.
 */
internal enum class QuestEyeOrder { NORMAL, REVERSED }
