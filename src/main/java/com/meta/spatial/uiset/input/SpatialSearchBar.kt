/*
 * Renders a single-line search field inside a rounded, themed container whose border fades to the
 * active color while the text field has focus. The caller owns the text: each edit goes to
 * onQueryChange, and the field only shows a new value once the caller passes it back as query. The
 * keyboard's Done action clears focus and then hands the current query to onQuerySubmit. The
 * decoration row holds a search icon, a placeholder layered over the input area, and an optional
 * microphone button whose on/off state stays inside that button and never reaches the caller.
 */
package com.meta.spatial.uiset.input

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.R
import com.meta.spatial.uiset.theme.LocalColorScheme
import com.meta.spatial.uiset.theme.LocalShapes
import com.meta.spatial.uiset.theme.LocalTypography
import com.meta.spatial.uiset.theme.icons.SpatialIcons
import com.meta.spatial.uiset.theme.icons.regular.close
import com.meta.spatial.uiset.theme.icons.regular.microphoneOn
import com.meta.spatial.uiset.theme.icons.regular.search

/**
 * SpatialSearchBar is a customizable search input bar composable that provides
 * a styled search interface with functionality similar to a standard text field but with specific
 * search-oriented features.
 * It supports icons, microphone option, and various interactive behaviors.
 *
 * @param modifier Modifier to be applied to the search bar layout.
 * @param query The current text displayed in the search bar.
 * @param onQueryChange Callback invoked when the query text changes.
 * @param onQuerySubmit Callback invoked when the search is submitted.
 * @param enabled Controls whether the search bar is enabled or disabled.
 * @param placeholder Text to display when the search bar is empty.
 * @param showMicrophone Controls whether to display the microphone icon.
 * @param autoCorrect Controls whether autocorrect is enabled.
 * @param capitalization Text capitalization behavior.
 * @param keyboardType Type of keyboard to display.
 * @param interactionSource Used to observe interactions like hovering.
 *
 * Example usage:
 *
 * ```
 *  var searchQuery by remember { mutableStateOf("") }
 *
 *  SpatialSearchBar(
 *      query = searchQuery,
 *      onQueryChange = { newQuery -> searchQuery = newQuery },
 *      onQuerySubmit = { submittedQuery -> println("Search query submitted: $submittedQuery") },
 *      placeholder = "Search for anything...",
 *      showMicrophone = true
 *  )
 *  ```
 */
@Composable
fun SpatialSearchBar(
    modifier: Modifier = Modifier,
    query: String = "",
    placeholder: String = "Search",
    showMicrophone: Boolean = false,
    onQueryChange: (String) -> Unit,
    onQuerySubmit: (String) -> Unit,
    enabled: Boolean = true,
    autoCorrect: Boolean = false,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    keyboardType: KeyboardType = KeyboardType.Unspecified,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
) {
  val shape = LocalShapes.current.large
  val activeColor = LocalColorScheme.current.active

  val iconsTint = LocalColorScheme.current.secondaryAlphaBackground
  val textColor = LocalColorScheme.current.primaryAlphaBackground
  val containerColor = LocalColorScheme.current.sideNavBackground
  val textStyle = LocalTypography.current.body1.copy(color = textColor)

  // Set only by the text field's onFocusChanged callback, and read to pick the border color's
  // target.
  var isFocused by remember { mutableStateOf(false) }

  // Animates between the active color and transparent, so the 1dp border is visible only while the
  // field is focused.
  val borderColor by
      animateColorAsState(targetValue = if (isFocused) activeColor else Color.Transparent)

  // Targets 1 when the query is empty and 0 otherwise, so the placeholder fades in when the caller
  // clears the text.
  val placeholderAlpha by animateFloatAsState(targetValue = if (query.isEmpty()) 1f else 0f)

  val focusManager = LocalFocusManager.current
  val indication = LocalIndication.current
  // ImeAction.Done makes the keyboard show a Done key, and pressing it runs the onDone handler
  // below.
  val keyboardOptions =
      KeyboardOptions.Default.copy(
          capitalization = capitalization,
          autoCorrectEnabled = autoCorrect,
          keyboardType = keyboardType,
          imeAction = ImeAction.Done,
      )
  // Clearing focus first fires onFocusChanged, which sets isFocused to false and starts fading the
  // border. Then the query value from the current composition is submitted.
  val keyboardActions =
      KeyboardActions(
          onDone = {
            focusManager.clearFocus()
            onQuerySubmit(query)
          }
      )

  // When disabled, alpha 0.35 is applied to the caller's modifier ahead of the rest of the chain,
  // so the whole bar is dimmed. The clip comes before background, border and the click indication
  // so all of them follow the large shape. The clickable has an empty action and only supplies the
  // press indication. Because it shares interactionSource with the text field, hovering or
  // pressing either one feeds the same source.
  Box(
      modifier =
          (if (enabled) modifier else modifier.alpha(0.35f))
              .height(dimensionResource(R.dimen.search_bar_height))
              .clip(shape)
              .background(containerColor, shape = shape)
              .border(width = 1.dp, color = borderColor, shape = shape)
              .hoverable(interactionSource = interactionSource, enabled = enabled)
              .clickable(
                  interactionSource = interactionSource,
                  indication = indication,
                  enabled = enabled,
              ) {}
  ) {
    // onValueChange is passed through unchanged. Since value is always query, typing changes
    // nothing on screen unless the caller updates query.
    BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier =
            Modifier.fillMaxSize()
                .padding(horizontal = dimensionResource(R.dimen.spacing_8))
                .onFocusChanged { isFocused = it.isFocused },
        enabled = enabled,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        cursorBrush = SolidColor(activeColor),
        interactionSource = interactionSource,
        decorationBox = { innerField ->
          Row(
              modifier =
                  Modifier.fillMaxSize()
                      .padding(
                          start = dimensionResource(R.dimen.spacing_8),
                          end = if (showMicrophone) 0.dp else dimensionResource(R.dimen.spacing_8),
                      ),
              verticalAlignment = Alignment.CenterVertically) {
                // The search icon is decorative, so it is given an empty content description.
                Icon(
                    imageVector = SpatialIcons.Regular.search,
                    contentDescription = "",
                    modifier = Modifier.size(dimensionResource(R.dimen.button_icon_size)),
                    tint = iconsTint,
                )
                Spacer(modifier = Modifier.width(dimensionResource(R.dimen.spacing_4)))
                // The weight of 1 gives the input area all width left after the search icon,
                // spacer and optional microphone. The placeholder and the inner field share this
                // Box, so the placeholder is drawn under the cursor.
                Box(modifier = Modifier.weight(1f)) {
                  // The placeholder is composed only while the query is empty. For example, typing
                  // "a" removes it in the same frame.
                  if (query.isEmpty()) {
                    Text(
                        text = placeholder,
                        modifier = Modifier.alpha(placeholderAlpha),
                        style = textStyle.copy(color = iconsTint),
                    )
                  }
                  // BasicTextField's decorationBox must call innerField exactly once, and this
                  // call is where the editable text and cursor are placed.
                  innerField()
                }
                // When shown, the microphone replaces the row's end padding; it was set to 0dp
                // above because the button has its own 16dp horizontal padding.
                if (showMicrophone) {
                  Spacer(modifier = Modifier.width(dimensionResource(R.dimen.spacing_4)))
                  MicrophoneToggleIcon()
                }
              }
        },
    )
  }
}

/**
 * Works as an on/off button whose state exists only here. No callback reports it, and the state
 * resets to off whenever the button leaves composition, for example when showMicrophone goes false
 * and then true.
 */
@Composable
private fun MicrophoneToggleIcon() {
  var toggleState by remember { mutableStateOf(false) }
  // A separate interaction source, so hovering or pressing the microphone does not trigger the
  // search bar's shared indication.
  val iconInteraction = remember { MutableInteractionSource() }
  val buttonShape = LocalShapes.current.medium
  val backColor = if (toggleState) LocalColorScheme.current.active else Color.Transparent
  val animatedBackground by animateColorAsState(backColor)
  // While on, the icon switches to a close glyph, so the same tap both shows and ends the on
  // state.
  val micIcon = if (toggleState) SpatialIcons.Regular.close else SpatialIcons.Regular.microphoneOn

  // Modifier order matters here. Clip and clickable come before background, so the press
  // indication and the animated fill share the medium shape. Padding comes last, so it only insets
  // the icon inside the fixed 32dp height.
  Box(
      modifier =
          Modifier.height(32.dp)
              .clip(buttonShape)
              .hoverable(interactionSource = iconInteraction)
              .clickable(interactionSource = iconInteraction, indication = LocalIndication.current) {
                toggleState = !toggleState
              }
              .background(animatedBackground, shape = buttonShape)
              .padding(horizontal = 16.dp, vertical = 4.dp),
      contentAlignment = Alignment.Center) {
        // A null content description leaves the toggle with no spoken label.
        Icon(
            imageVector = micIcon,
            contentDescription = null,
            modifier = Modifier.size(dimensionResource(R.dimen.button_icon_size)),
            tint = LocalColorScheme.current.secondaryAlphaBackground,
        )
      }
}
