package media.obscured.android.data

/**
 * The outcome of one quick-resume attempt.
 */
sealed interface QuickResumeResult {
    data object Resumed : QuickResumeResult
    data object FullAuthenticationRequired : QuickResumeResult
    data class Rejected(val retryAtMs: Long) : QuickResumeResult
}
