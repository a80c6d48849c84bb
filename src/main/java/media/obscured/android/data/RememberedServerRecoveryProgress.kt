package media.obscured.android.data

/**
 * User-facing progress for a remembered-server recovery probe sequence.
 */
data class RememberedServerRecoveryProgress(
  val attempt: Int,
  val maximumAttempts: Int,
  val retrying: Boolean,
) {
  /**
   * Only retries show the attempt count; the first attempt shows a plain searching message.
   */
  val message: String
    get() = if (retrying) {
      /* ui:start:remembered_recovery_retrying */ "Server not responding yet — retrying ($attempt of $maximumAttempts)…"
        /* ui:end */
    } else {
      /* ui:start:remembered_recovery_first_attempt */ "Looking for your server…"
        /* ui:end */
    }
}
