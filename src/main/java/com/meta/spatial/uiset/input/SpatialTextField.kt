/*
 * Draws a labeled, themed text input whose text is owned by the caller, with an optional
 * asynchronous check whose result is shown in the field's look. Each new value restarts collection
 * of the caller's validation flow, and every state it emits is stored in one remembered state.
 * That state then sets the trailing icon and its tint, the focused indicator and the color of the
 * supporting text. Hover, press and focus all feed one interaction source. Pressing the Done key
 * removes focus and passes the current text to the caller.
 */
package com.meta.spatial.uiset.input

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.R
import com.meta.spatial.uiset.input.foundation.FieldValidationState
import com.meta.spatial.uiset.theme.LocalColorScheme
import com.meta.spatial.uiset.theme.LocalShapes
import com.meta.spatial.uiset.theme.LocalTypography
import com.meta.spatial.uiset.theme.icons.SpatialIcons
import com.meta.spatial.uiset.theme.icons.regular.CheckCircle
import com.meta.spatial.uiset.theme.icons.regular.ErrorCircle
import kotlinx.coroutines.flow.Flow

/**
 * The caller must feed each change from onValueChange back in as value. Validation runs only when
 * showValidation is true and validationPredicate is non-null.
 */
@Composable
public fun SpatialTextField(
  value: String,
  label: String,
  onValueChange: (String) -> Unit,
  modifier: Modifier = Modifier,
  onDone: ((String) -> Unit)? = null,
  validationPredicate: ((String) -> Flow<FieldValidationState>)? = null,
  initialState: FieldValidationState = FieldValidationState.Unspecified,
  placeholder: String? = null,
  supportingText: String? = null,
  enabled: Boolean = true,
  leadingIcon: @Composable (() -> Unit)? = null,
  trailingIcon: @Composable (() -> Unit)? = null,
  singleLine: Boolean = true,
  showValidation: Boolean = true,
  autoCorrect: Boolean = false,
  capitalization: KeyboardCapitalization = KeyboardCapitalization.Unspecified,
  keyboardType: KeyboardType = KeyboardType.Unspecified,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
) {
  // The state is remembered with no keys, so a later change to initialState does not reset it.
  // Only the dispose handler below puts it back.
  var validationState by remember { mutableStateOf(initialState) }

  // Both effects exist only while this condition holds. Setting showValidation to false, or
  // passing a null predicate, removes them from the composition and fires the reset in onDispose.
  if (showValidation && validationPredicate != null) {
    // Keying on value cancels the collection for the previous text before a new one starts. If "a"
    // becomes "ab" while "a" is still validating, later emissions for "a" are dropped and cannot
    // overwrite the state for "ab".
    LaunchedEffect(value) { validationPredicate(value).collect { validationState = it } }

    // Restore the initial state once the validation effect leaves the composition
    DisposableEffect(Unit) { onDispose { validationState = initialState } }
  }

  // Hover, clicks and the text field's own focus and press events all go through this one
  // caller-supplied source.
  val hoverInteractionSource = interactionSource
  // Read during composition so the Done handler can remove focus without looking anything up
  // itself.
  val focusManager = LocalFocusManager.current
  val colorScheme = LocalColorScheme.current
  // Only the trailing icon tints and the focused indicator depend on validationState. When
  // showValidation is false they stay neutral. isError is passed as false below, so that flag
  // never selects the error colors.
  val colors =
    TextFieldDefaults.colors(
      cursorColor = colorScheme.active,
      unfocusedLeadingIconColor = colorScheme.secondaryAlphaBackground,
      focusedLeadingIconColor = colorScheme.secondaryAlphaBackground,
      disabledLeadingIconColor = colorScheme.secondaryAlphaBackground,
      errorLeadingIconColor = colorScheme.secondaryAlphaBackground,
      unfocusedPlaceholderColor = colorScheme.placeholder,
      focusedPlaceholderColor = colorScheme.placeholder,
      disabledPlaceholderColor = colorScheme.placeholder,
      errorPlaceholderColor = colorScheme.placeholder,
      unfocusedTextColor = colorScheme.primaryAlphaBackground,
      focusedTextColor = colorScheme.primaryAlphaBackground,
      disabledTextColor = colorScheme.primaryAlphaBackground,
      errorTextColor = colorScheme.primaryAlphaBackground,
      unfocusedTrailingIconColor =
        if (showValidation) {
          // Valid maps to positive and Invalid to negative. Validating and Unspecified use the
          // neutral color. The same mapping is repeated for the focused and disabled tints.
          when (validationState) {
            FieldValidationState.Valid -> colorScheme.positive
            FieldValidationState.Invalid -> colorScheme.negative
            FieldValidationState.Validating -> colorScheme.secondaryAlphaBackground
            FieldValidationState.Unspecified -> colorScheme.secondaryAlphaBackground
          }
        } else {
          colorScheme.secondaryAlphaBackground
        },
      focusedTrailingIconColor =
        if (showValidation) {
          when (validationState) {
            FieldValidationState.Valid -> colorScheme.positive
            FieldValidationState.Invalid -> colorScheme.negative
            FieldValidationState.Validating -> colorScheme.secondaryAlphaBackground
            FieldValidationState.Unspecified -> colorScheme.secondaryAlphaBackground
          }
        } else {
          colorScheme.secondaryAlphaBackground
        },
      disabledTrailingIconColor =
        if (showValidation) {
          when (validationState) {
            FieldValidationState.Valid -> colorScheme.positive
            FieldValidationState.Invalid -> colorScheme.negative
            FieldValidationState.Validating -> colorScheme.secondaryAlphaBackground
            FieldValidationState.Unspecified -> colorScheme.secondaryAlphaBackground
          }
        } else {
          colorScheme.secondaryAlphaBackground
        },
      errorTrailingIconColor = colorScheme.negativeButton,
      unfocusedIndicatorColor = Color.Transparent,
      focusedIndicatorColor =
        if (showValidation) {
          // The focused outline falls back to the active color rather than the neutral one. While
          // Validating or Unspecified, a focused field still looks like an ordinary active field.
          when (validationState) {
            FieldValidationState.Valid -> colorScheme.positive
            FieldValidationState.Invalid -> colorScheme.negative
            FieldValidationState.Validating -> colorScheme.active
            FieldValidationState.Unspecified -> colorScheme.active
          }
        } else {
          colorScheme.active
        },
      disabledIndicatorColor = Color.Transparent,
      errorIndicatorColor = Color.Transparent,
      unfocusedContainerColor = colorScheme.secondaryButton,
      focusedContainerColor = Color.Transparent,
      disabledContainerColor = colorScheme.secondaryButton,
      errorContainerColor = colorScheme.secondaryButton,
    )
  // One shape is used both to clip the field and as the field's own outline, so the press
  // indication stays inside the visible border.
  val small = LocalShapes.current.small
  // When disabled, the whole column fades to 35% opacity, including the label and supporting text,
  // and not just the input.
  Column(
    modifier = if (enabled) modifier else modifier.alpha(0.35f),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    val typography = LocalTypography.current
    Text(
      text = label,
      color = colorScheme.secondaryAlphaBackground,
      style = typography.body2,
    )
    // The same spacing resource separates the label from the field and the field from the
    // supporting text.
    Spacer(modifier = Modifier.height(dimensionResource(R.dimen.spacing_4)))
    // The empty clickable still emits press interactions into the shared source and draws
    // LocalIndication on them. It is turned off together with hover when enabled is false.
    OutlinedTextField(
      value = value,
      onValueChange = onValueChange,
      modifier =
        Modifier
          .clip(small)
          .hoverable(hoverInteractionSource, enabled = enabled)
          .clickable(
            interactionSource = hoverInteractionSource,
            indication = LocalIndication.current,
            enabled = enabled,
          ) {},
      enabled = enabled,
      placeholder =
        if (placeholder != null) {
          { Text(text = placeholder) }
        } else null,
      leadingIcon = leadingIcon,
      trailingIcon =
        trailingIcon
          ?: {
            // This lambda is used only when the caller passes no trailingIcon. A custom icon
            // replaces the state icons but is still tinted by the validation colors above.
            if (showValidation) {
              when (validationState) {
                FieldValidationState.Unspecified -> {}
                FieldValidationState.Valid ->
                  Icon(SpatialIcons.Regular.CheckCircle, contentDescription = "")

                FieldValidationState.Invalid ->
                  Icon(SpatialIcons.Regular.ErrorCircle, contentDescription = "")

                // The spinner is sized to the button icon dimension so it takes the same space as
                // the check and error icons.
                FieldValidationState.Validating ->
                  CircularProgressIndicator(
                    modifier = Modifier.size(dimensionResource(R.dimen.button_icon_size)),
                    color = colorScheme.active,
                    strokeWidth = 2.dp,
                    trackColor = colorScheme.secondaryButton,
                  )
              }
            }
          },
      isError = false,
      keyboardOptions =
        KeyboardOptions.Default.copy(
          capitalization = capitalization,
          autoCorrectEnabled = autoCorrect,
          keyboardType = keyboardType,
        ),
      keyboardActions =
        KeyboardActions(
          onDone = {
            focusManager.clearFocus()
            onDone?.invoke(value)
          }
        ),
      singleLine = singleLine,
      interactionSource = hoverInteractionSource,
      shape = small,
      colors = colors,
    )
    // Supporting text is recolored only for Valid and Invalid. Validating and Unspecified reach
    // the else branch and keep the neutral color.
    if (supportingText != null) {
      Spacer(modifier = Modifier.height(dimensionResource(R.dimen.spacing_4)))
      Text(
        text = supportingText,
        color =
          if (showValidation) {
            when (validationState) {
              FieldValidationState.Valid -> colorScheme.positive
              FieldValidationState.Invalid -> colorScheme.negative
              else -> colorScheme.secondaryAlphaBackground
            }
          } else {
            colorScheme.secondaryAlphaBackground
          },
        style = typography.body2,
      )
    }
  }
}
