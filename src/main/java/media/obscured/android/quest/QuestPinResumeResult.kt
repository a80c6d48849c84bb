/*
 * Outcomes of a PIN resume: ready, possibly reconnected; full authentication required; or rejected
 * until a retry time.
 */
package media.obscured.android.quest

sealed interface QuestPinResumeResult {
    data class Ready(val reconnected: Boolean) : QuestPinResumeResult
    data object AuthenticationRequired : QuestPinResumeResult
    data class Rejected(val retryAtMs: Long) : QuestPinResumeResult
}
