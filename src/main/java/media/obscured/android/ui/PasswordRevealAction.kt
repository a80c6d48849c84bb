package media.obscured.android.ui

/** Momentary reveal is intentionally impossible from any input action except press. */
enum class PasswordRevealAction {
    PRESS,
    RELEASE,
    CANCEL,
    /**
     * The when in PasswordRevealState is exhaustive, so any new entry needs a branch there.
     */
    NAVIGATE,
}
