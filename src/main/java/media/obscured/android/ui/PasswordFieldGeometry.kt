/*
 * Fixed dp dimensions for a password field's reveal control.
 */
package media.obscured.android.ui

object PasswordFieldGeometry {
    const val REVEAL_ICON_SIZE_DP = 24
    const val REVEAL_TOUCH_TARGET_DP = 48
    const val REVEAL_END_INSET_DP = 8
    const val TEXT_END_PADDING_DP = 64
    const val FIELD_MIN_HEIGHT_DP = 56

    /**
     * (64 - 24) / 2 = 20, leaving equal space either side of the icon within the end padding.
     */
    val iconEndInsetDp: Int
        get() = (TEXT_END_PADDING_DP - REVEAL_ICON_SIZE_DP) / 2
}
