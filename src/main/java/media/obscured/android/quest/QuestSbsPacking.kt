/*
 * With AUTO, eyeAspect infers packing from name tokens or from the aspect ratio.
 */
package media.obscured.android.quest

internal enum class QuestSbsPacking { AUTO, HALF, FULL }
