/*
 * Implements a password field for Compose that hosts a platform EditText through AndroidView and
 * keeps the caller's String in sync in both directions. Typed text goes from the view's
 * TextWatcher, cut to 1024 characters, to onValueChange. The caller's value comes back through the
 * update block, which writes it to the view only when it differs. ON_STOP, ON_DESTROY, disposal
 * and configuration changes all go through clearBoundary, which uses the remembered reveal and
 * editText states. A press-and-hold eye button drives the reveal state, and focus changes either
 * go to onEditTextFocus or lead to a system keyboard request via showSystemKeyboard.
 */
package media.obscured.android.ui

import android.content.Context
import android.view.View
import android.view.autofill.AutofillManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.text.Editable
import android.text.TextWatcher
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun SecurePasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    label: String = "Server password",
    keyboardOnFocus: Boolean = false,
    onEditTextFocus: ((SecurePasswordEditText) -> Unit)? = null,
    onFocusChange: (String) -> Unit = {},
    onDone: () -> Unit = {}
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // rememberUpdatedState lets the listeners built once in the factory, and the lifecycle
    // observer, call the newest callbacks without being recreated.
    val latestOnValueChange = rememberUpdatedState(onValueChange)
    val latestOnFocusChange = rememberUpdatedState(onFocusChange)
    val latestOnEditTextFocus = rememberUpdatedState(onEditTextFocus)
    val latestOnDone = rememberUpdatedState(onDone)
    // Holds the view the factory built, so effects outside AndroidView can wipe it; it is set back
    // to null on dispose.
    val editText = remember { mutableStateOf<SecurePasswordEditText?>(null) }
    val reveal = remember { mutableStateOf(PasswordRevealState()) }
    val colors = MaterialTheme.colorScheme
    // Colors become ARGB ints for the platform view. The focus listener keeps the values from the
    // composition that ran the factory, while update reapplies the current ones.
    val latestOnSurface = colors.onSurface.toArgb()
    val latestOnSurfaceVariant = colors.onSurfaceVariant.toArgb()
    val latestSurfaceVariant = colors.surfaceVariant.toArgb()
    val latestOutline = colors.outline.toArgb()
    val latestPrimary = colors.primary.toArgb()
    val configuration = LocalConfiguration.current
    val configurationKey = Triple(
        configuration.orientation,
        configuration.screenWidthDp,
        configuration.screenHeightDp
    )
    // Holds the key from the last effect run. On the first launch it equals the current key, so
    // nothing is cleared.
    val previousConfigurationKey = remember { mutableStateOf(configurationKey) }

    // Keyed on lifecycle, so a new owner gets a freshly registered observer; ON_STOP clears the
    // field whenever the host stops.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_DESTROY) {
                clearBoundary(context, reveal, editText, latestOnValueChange)
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Clearing on disposal leaves no text in the view or in the caller's state after the
            // field leaves composition.
            clearBoundary(context, reveal, editText, latestOnValueChange)
            editText.value = null
        }
    }

    // A configuration change (rotation, resize) wipes the entered password.
    LaunchedEffect(configurationKey) {
        // Example: a turn from portrait to landscape changes the orientation part of the triple,
        // so the effect relaunches, finds a mismatch and clears.
        if (previousConfigurationKey.value != configurationKey) {
            clearBoundary(context, reveal, editText, latestOnValueChange)
        }
        previousConfigurationKey.value = configurationKey
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            color = colors.onSurface,
            style = MaterialTheme.typography.labelMedium
        )
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            AndroidView(
                factory = { ctx ->
                    SecurePasswordEditText(ctx).apply {
                        editText.value = this
                        // When a focus handler is given, the system keyboard is suppressed on
                        // focus and the handler receives the view instead.
                        setShowSoftInputOnFocus(onEditTextFocus == null)
                        setOnFocusChangeListener { _, hasFocus ->
                            applyTheme(
                                latestOnSurface,
                                latestOnSurfaceVariant,
                                latestSurfaceVariant,
                                latestOutline,
                                latestPrimary
                            )
                            // keyboardOnFocus here is the value captured at creation, so later
                            // changes to that parameter do not alter which focus events are
                            // reported.
                            if (keyboardOnFocus || latestOnEditTextFocus.value != null) {
                                latestOnFocusChange.value(if (hasFocus) "focused" else "focus_lost")
                            }
                            if (hasFocus) {
                                // A handler takes precedence, and the early return skips the
                                // system keyboard request.
                                latestOnEditTextFocus.value?.let { it(this); return@setOnFocusChangeListener }
                                showSystemKeyboard(keyboardOnFocus, this, ctx, latestOnFocusChange)
                            }
                        }
                        // Click and editor-action listeners are installed only if one of these
                        // modes is on when the view is created.
                        if (keyboardOnFocus || onEditTextFocus != null) {
                            setOnClickListener {
                                // Focusing first means a click on an already focused field, which
                                // fires no new focus event, still reaches the handler or the
                                // keyboard request.
                                requestFocusFromTouch()
                                latestOnEditTextFocus.value?.let { it(this) }
                                    ?: run { showSystemKeyboard(keyboardOnFocus, this, ctx, latestOnFocusChange) }
                            }
                            // Returning true consumes the Done action after hiding the keyboard;
                            // other actions return false and fall through to default handling.
                            setOnEditorActionListener { _, actionId, _ ->
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                    imm.hideSoftInputFromWindow(windowToken, 0)
                                    latestOnFocusChange.value("done")
                                    latestOnDone.value()
                                    true
                                } else false
                            }
                        }
                        addTextChangedListener(object : TextWatcher {
                            override fun beforeTextChanged(
                                s: CharSequence?,
                                start: Int,
                                count: Int,
                                after: Int
                            ) {
                            }

                            override fun onTextChanged(
                                s: CharSequence?,
                                start: Int,
                                before: Int,
                                count: Int
                            ) {
                            }

                            // Caps the input length at 1024 characters.
                            override fun afterTextChanged(s: Editable?) {
                                // Example: pasting 1030 characters gives next at 1024. The nested
                                // afterTextChanged from setText sees an equal string and makes no
                                // further setText call, so onValueChange receives the
                                // 1024-character value twice.
                                val next = s?.toString().orEmpty().take(1_024)
                                if (next != s?.toString().orEmpty()) {
                                    setText(next)
                                    // Puts the cursor at the end of the truncated text.
                                    setSelection(next.length)
                                }
                                latestOnValueChange.value(next)
                            }
                        })
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                update = {
                    editText.value = it
                    it.isEnabled = enabled
                    it.setShowSoftInputOnFocus(latestOnEditTextFocus.value == null)
                    it.applyTheme(
                        latestOnSurface,
                        latestOnSurfaceVariant,
                        latestSurfaceVariant,
                        latestOutline,
                        latestPrimary
                    )
                    if (it.text.toString() != value) {
                        // The inequality check keeps recompositions from rewriting identical text,
                        // which would move the cursor and run the watcher again. When a write does
                        // happen, the watcher echoes the value back through onValueChange.
                        it.setText(value)
                        it.setSelection(value.length)
                    }
                    it.setRevealed(reveal.value.revealed)
                }
            )
            // A 48dp touch target overlaid at the end of the field.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 8.dp)
                    .size(48.dp)
                    .semantics {
                        role = Role.Button
                        contentDescription = "Press and hold to reveal server password"
                        // Read during semantics, so accessibility reports the current reveal
                        // state.
                        stateDescription = if (reveal.value.revealed) {
                            "Password visible"
                        } else {
                            "Password hidden"
                        }
                    }
                    .pointerInput(enabled) {
                        // pointerInput is keyed on enabled, so the detector restarts when it
                        // changes; a press while disabled returns before any transition.
                        detectTapGestures(
                            onPress = {
                                if (!enabled) return@detectTapGestures
                                reveal.value = reveal.value.transition(PasswordRevealAction.PRESS)
                                try {
                                    // Suspends until the pointer lifts or the gesture is
                                    // cancelled. The finally block applies CANCEL on every exit,
                                    // including coroutine cancellation when the detector restarts.
                                    tryAwaitRelease()
                                    reveal.value = reveal.value
                                        .transition(PasswordRevealAction.RELEASE)
                                } finally {
                                    reveal.value = reveal.value
                                        .transition(PasswordRevealAction.CANCEL)
                                }
                            }
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                PasswordVisibilityIcon(
                    revealed = reveal.value.revealed,
                    tint = if (enabled) colors.onSurface else colors.onSurface.copy(alpha = 0.38f)
                )
            }
        }
    }
}

@Composable
private fun PasswordVisibilityIcon(
    revealed: Boolean,
    tint: Color
) {
    // The eye outline is two cubic curves between 8% and 92% of the width, with control points at
    // 20% and 80% of the height. The pupil radius is 0.16 of the shorter side when revealed and
    // 0.12 when hidden, so on 24dp that is about 3.84dp versus 2.88dp.
    Canvas(modifier = Modifier.size(24.dp)) {
        // Converts 2dp to pixels at the current density so the outline and slash share one width.
        val stroke = 2.dp.toPx()
        val eye = Path().apply {
            moveTo(size.width * 0.08f, size.height * 0.50f)
            cubicTo(
                size.width * 0.27f,
                size.height * 0.20f,
                size.width * 0.73f,
                size.height * 0.20f,
                size.width * 0.92f,
                size.height * 0.50f
            )
            cubicTo(
                size.width * 0.73f,
                size.height * 0.80f,
                size.width * 0.27f,
                size.height * 0.80f,
                size.width * 0.08f,
                size.height * 0.50f
            )
            close()
        }
        drawPath(
            path = eye,
            color = tint,
            style = Stroke(
                width = stroke,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )
        drawCircle(
            color = tint,
            radius = minOf(size.width, size.height) * if (revealed) 0.16f else 0.12f,
            center = center
        )
        // The hidden state adds a diagonal slash from 17% to 83% of each axis.
        if (!revealed) {
            drawLine(
                color = tint,
                start = Offset(size.width * 0.17f, size.height * 0.17f),
                end = Offset(size.width * 0.83f, size.height * 0.83f),
                strokeWidth = stroke,
                cap = StrokeCap.Round
            )
        }
    }
}

// Hides the password, wipes the field, clears the value and cancels any autofill session.
private fun clearBoundary(
    context: Context,
    reveal: androidx.compose.runtime.MutableState<PasswordRevealState>,
    editText: androidx.compose.runtime.MutableState<SecurePasswordEditText?>,
    onValueChange: State<(String) -> Unit>
) {
    // Sends the reveal state NAVIGATE before anything else.
    reveal.value = reveal.value.transition(PasswordRevealAction.NAVIGATE)
    editText.value?.wipe()
    // Emptying the caller's value matters: otherwise the next update would see the old value
    // differ from the wiped view and write it back.
    onValueChange.value("")
    cancelPasswordAutofill(context)
}

/**
 * A null service skips cancel through the safe call, and runCatching swallows any exception thrown
 * by the lookup or the cancel.
 */
fun cancelPasswordAutofill(context: Context) {
    runCatching {
        context.getSystemService(AutofillManager::class.java)?.cancel()
    }
}

private fun showSystemKeyboard(
    keyboardOnFocus: Boolean,
    editText: SecurePasswordEditText,
    context: Context,
    onFocusChange: State<(String) -> Unit>
) {
    // Does nothing unless keyboardOnFocus is set and the view is enabled.
    if (!keyboardOnFocus || !editText.isEnabled) return
    // The request is posted so it runs after the current event. Focus and enabled are checked
    // again because either may have changed in between.
    editText.post {
        if (editText.hasFocus() && editText.isEnabled) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // SHOW_IMPLICIT is used, and the Boolean result is reported as "keyboard_requested" or
            // "keyboard_request_rejected".
            val shown = imm.showSoftInput(editText as View, InputMethodManager.SHOW_IMPLICIT)
            onFocusChange.value(if (shown) "keyboard_requested" else "keyboard_request_rejected")
        }
    }
}
