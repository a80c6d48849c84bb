package media.obscured.android.data

/**
 * The PIN quick-resume state kept between failures: consecutive failures, the time until which
 * attempts are locked out, and whether a full sign-in is required instead.
 */
data class QuickResumeRecord(
    val enabled: Boolean,
    val failures: Int = 0,
    val lockedUntilMs: Long = 0L,
    val fullAuthenticationRequired: Boolean = false,
)
