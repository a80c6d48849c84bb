/*
 * Three projections, where FLAT is the only one isImmersive treats as non-immersive.
 */
package media.obscured.android.quest

internal enum class QuestProjection {
    FLAT,
    EQUIRECT_180,
    EQUIRECT_360,
}
