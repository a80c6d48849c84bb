/*
 * Tracks whether the password is shown; only a press reveals it, while release, cancel or navigate
 * hide it.
 */
package media.obscured.android.ui

data class PasswordRevealState(val revealed: Boolean = false) {
    fun transition(action: PasswordRevealAction): PasswordRevealState = when (action) {
        PasswordRevealAction.PRESS -> copy(revealed = true)
        PasswordRevealAction.RELEASE,
        PasswordRevealAction.CANCEL,
        PasswordRevealAction.NAVIGATE,
        -> copy(revealed = false)
    }
}
