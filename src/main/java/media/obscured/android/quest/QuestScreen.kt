/*
 * Eight named screen values, declared in order from DISCOVERY to DIAGNOSTICS.
 */
package media.obscured.android.quest

internal enum class QuestScreen {
    DISCOVERY,
    TRUST,
    PAIRING,
    PASSWORD,
    LIBRARY,
    IMAGE,
    PLAYER,
    DIAGNOSTICS,
}
