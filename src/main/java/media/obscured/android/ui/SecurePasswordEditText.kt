/*
 * Builds a single-line masked password field that opts out of autofill, content capture, saved
 * view state and keyboard personalised learning. The constructor fixes these flags, and applyTheme
 * sets the colours and a rounded, bordered background. The border colour is picked from focus at
 * the moment of each applyTheme call. setRevealed toggles masking, and wipe empties the text.
 */
package media.obscured.android.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText

class SecurePasswordEditText(context: Context) : EditText(context) {
    init {
        id = View.NO_ID
        importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        importantForContentCapture = IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
        setAutofillHints(null)
        isSaveEnabled = false
        isSaveFromParentEnabled = false
        isSingleLine = true
        inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_PASSWORD or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        imeOptions = EditorInfo.IME_ACTION_DONE or
            EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        contentDescription = "Server password"
        hint = "Enter password"
        setPadding(dpToPx(16), dpToPx(12), dpToPx(64), dpToPx(12))
    }

    fun applyTheme(textColor: Int, hintColor: Int, surfaceColor: Int, outlineColor: Int, accentColor: Int,) {
        setTextColor(textColor)
        setHintTextColor(hintColor)
        textCursorDrawable?.setTint(accentColor)
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpToPx(12).toFloat()
            setColor(surfaceColor)
            setStroke(dpToPx(2), if (hasFocus()) accentColor else outlineColor)
        }
    }

    fun setRevealed(revealed: Boolean) {
        // The cursor position is read before the transformation is swapped and restored
        // afterwards, clamped to 0..text length, so a -1 selection becomes 0.
        val start = selectionStart.coerceAtLeast(0)
        transformationMethod = if (revealed) null else PasswordTransformationMethod.getInstance()
        setSelection(start.coerceAtMost(text?.length ?: 0))
    }

    fun wipe() {
        editableText?.clear()
        clearComposingText()
    }

    /**
     * Truncates and never returns less than 1, so 1dp at density 0.75 gives 1, not 0.
     */
    private fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt().coerceAtLeast(1)
}
