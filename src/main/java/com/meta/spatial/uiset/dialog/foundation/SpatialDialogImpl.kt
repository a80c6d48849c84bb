package com.meta.spatial.uiset.dialog.foundation

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.R
import com.meta.spatial.uiset.button.BorderlessButton
import com.meta.spatial.uiset.button.PrimaryButton
import com.meta.spatial.uiset.button.SecondaryButton
import com.meta.spatial.uiset.control.SpatialRadioButton
import com.meta.spatial.uiset.theme.LocalColorScheme
import com.meta.spatial.uiset.theme.LocalShapes
import com.meta.spatial.uiset.theme.LocalTypography
import com.meta.spatial.uiset.util.extension.scaleOnPressed

/**
 * Comprehensive implementation of ISDK dialog components supporting multiple layout variants and
 * interaction patterns.
 *
 * Provides a unified foundation for building various dialog types (informational, confirmational,
 * choice-based) with consistent ISDK styling and behavior. Supports optional slots for rich content
 * customization including headers, thumbnails, step indicators, and complex content areas.
 *
 * Supports primary, secondary, and tertiary actions with appropriate emphasis levels.
 *
 * @param modifier [Modifier] for styling and constraints
 * @param title Primary dialog heading text
 * @param description Supporting descriptive text explaining dialog purpose
 * @param primaryActionLabel Main action button text (highest emphasis)
 * @param onPrimaryActionClick Callback when primary action is triggered
 * @param variant Layout variant determining dialog structure and sizing
 * @param secondaryActionLabel Optional secondary action text (medium emphasis)
 * @param onSecondaryActionClick Callback when secondary action is triggered
 * @param tertiaryActionLabel Optional tertiary action text (borderless button, low emphasis)
 * @param onTertiaryActionClick Callback when tertiary action is triggered
 * @param leading Optional leading icon displayed before title text
 * @param trailing Optional trailing icon displayed after title
 * @param header Optional header content displayed above title (custom composable)
 * @param thumbnail Optional image/media content for [SpatialDialogVariant.Basic]
 * @param content Optional additional content between description and actions
 * @param steps Optional step progress display for multi-step workflows
 * @param footer Optional content below the actions
 * @see [SpatialDialogVariant] for available layout options
 * @see [SpatialDialogSteps] for step progress configuration
 */
@Composable
internal fun SpatialDialogImpl(
    modifier: Modifier = Modifier,
    title: String,
    description: String,
    primaryActionLabel: String,
    onPrimaryActionClick: () -> Unit,
    variant: SpatialDialogVariant,
    secondaryActionLabel: String? = null,
    onSecondaryActionClick: (() -> Unit)? = null,
    tertiaryActionLabel: String? = null,
    onTertiaryActionClick: (() -> Unit)? = null,
    leading: @Composable (() -> Unit)? = null,
    trailing: @Composable (() -> Unit)? = null,
    header: @Composable (() -> Unit)? = null,
    thumbnail: @Composable (() -> Unit)? = null,
    content: @Composable (() -> Unit)? = null,
    steps: SpatialDialogSteps? = null,
    footer: @Composable (() -> Unit)? = null,
) {
  // requiredWidth fixes the dialog width from the resource even when the parent offers a narrower
  // or wider constraint. shadow clips to the large shape because its elevation is above zero, so
  // the background after it is drawn inside that rounded shape. Putting background before shadow
  // would leave it unclipped.
  Box(
      modifier =
          modifier
              .requiredWidth(dimensionResource(R.dimen.dialog_width))
              .shadow(1.dp, shape = LocalShapes.current.large)
              .background(LocalColorScheme.current.dialog),
      contentAlignment = Alignment.Center,
  ) {
    // Only the Basic variant lays out the thumbnail. For every other variant the thumbnail
    // argument is ignored and the steps go to the body.
    if(variant == SpatialDialogVariant.Basic){
      Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ){
        thumbnail?.let {
          Box(
              modifier = Modifier.fillMaxWidth().height(dimensionResource(R.dimen.dialog_thumbnail_height)),
              contentAlignment = Alignment.TopStart,
          ){
            Surface(
              modifier = Modifier.fillMaxSize(),
              color = Color.Transparent,
            ) {
              thumbnail()
            }
            // This is declared after the Surface so the bars are drawn on top of the thumbnail,
            // anchored to its top edge rather than placed in the body.
            steps?.let {
              // Step indicator: displayed during multi-step workflows
              DialogStepIndicator(
                  modifier = Modifier.align(Alignment.TopCenter).padding(top = dimensionResource(R.dimen.spacing_8)),
                  steps = it,
              )
            }
          }
        }
        // Steps are passed as null here whenever a thumbnail exists, because the indicator is
        // already drawn over it. Passing them through would show the bars twice.
        SpatialDialogBody(
          header = header,
          leading = leading,
          trailing = trailing,
          title = title,
          description = description,
          primaryActionLabel = primaryActionLabel,
          onPrimaryActionClick = onPrimaryActionClick,
          secondaryActionLabel = secondaryActionLabel,
          onSecondaryActionClick = onSecondaryActionClick,
          tertiaryActionLabel = tertiaryActionLabel,
          onTertiaryActionClick = onTertiaryActionClick,
          content = content,
          // With a thumbnail the step indicator is drawn over it instead of in the body
          steps = if (thumbnail != null) null else steps,
          footer = footer,
        )
      }
    }else{
      // No thumbnail slot exists on this path, so the steps are always shown inside the body.
      SpatialDialogBody(
        header = header,
        leading = leading,
        trailing = trailing,
        title = title,
        description = description,
        primaryActionLabel = primaryActionLabel,
        onPrimaryActionClick = onPrimaryActionClick,
        secondaryActionLabel = secondaryActionLabel,
        onSecondaryActionClick = onSecondaryActionClick,
        tertiaryActionLabel = tertiaryActionLabel,
        onTertiaryActionClick = onTertiaryActionClick,
        content = content,
        steps = steps,
        footer = footer,
      )
    }
  }
}

/**
 * Core layout structure for ISDK dialog components handling content organization and action
 * management.
 *
 * Provides the fundamental dialog layout pattern with consistent spacing, alignment, and typography
 * hierarchy. Shows the secondary action beside the primary one only when it is present and manages
 * optional slots for header, leading/trailing icons, and additional content.
 *
 * @param header Optional header content displayed above the main body
 * @param leading Optional leading icon or content displayed before title text
 * @param trailing Optional trailing icon or content after title
 * @param title Primary dialog heading with strong typography
 * @param description Supporting explanatory text with body typography
 * @param primaryActionLabel Main action text (always present)
 * @param onPrimaryActionClick Callback invoked when primary action is triggered
 * @param secondaryActionLabel Optional secondary action text (conditional)
 * @param onSecondaryActionClick Callback invoked when secondary action is triggered
 * @param tertiaryActionLabel Optional tertiary action text (borderless button, below row)
 * @param onTertiaryActionClick Callback invoked when tertiary action is triggered
 * @param content Optional additional content between description and actions
 * @param steps Optional step progress indicator for multi-step workflows
 * @param footer Optional content below the actions
 * @see [SpatialDialogImpl] for the main dialog implementation
 * @see [SpatialDialogSteps] for step indicator configuration
 */
@Composable
internal fun SpatialDialogBody(
    header: (@Composable () -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    title: String,
    description: String,
    primaryActionLabel: String,
    onPrimaryActionClick: () -> Unit,
    secondaryActionLabel: String? = null,
    onSecondaryActionClick: (() -> Unit)? = null,
    tertiaryActionLabel: String?,
    onTertiaryActionClick: (() -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
    steps: SpatialDialogSteps? = null,
    footer: (@Composable () -> Unit)? = null,
){

  // ISDK design system access: provides access to platform-appropriate typography and colors
  val typography = LocalTypography.current
  val colors = LocalColorScheme.current
  
  // Padding is applied after wrapContentSize, so it is added around the measured content. Every
  // child below is separated by 14dp, including the spacer boxes.
  Column(
      modifier = Modifier.wrapContentSize().padding(dimensionResource(R.dimen.spacing_20)),
      verticalArrangement =
          Arrangement.spacedBy(14.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
  ) {

    // When steps are shown, the 2dp box below gives 14 + 2 + 14 = 30dp between the bars and the
    // next item. Without steps, the box is still the first child, so the header or title starts
    // 16dp below the padding.
    steps?.let {
      // Step indicator: displayed during multi-step workflows
      DialogStepIndicator(
          steps = it,
      )
    }
    // Spacer for layout consistency between step indicator and title
    Box(modifier = Modifier.height(2.dp))

    // Header content: optional slot for custom composable content
    header?.let {
      Box(
          modifier = Modifier.align(Alignment.CenterHorizontally),
          contentAlignment = Alignment.TopStart,
      ) {
        it()
      }
    }
    // Title section: centered text with optional leading/trailing icons
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
      // The title is centred across the full width, and the leading and trailing slots are
      // overlaid at the start and end of the same box. They do not push the title off centre.
      Text(
          text = title,
          color = colors.primaryAlphaBackground,
          textAlign = TextAlign.Center,
          style = typography.headline3Strong,
      )
      // Leading icon: optional icon or content displayed before title
      leading?.let {
        // Supplying LocalContentColor lets icons that read the content colour match the title text
        // colour without being passed a tint.
        CompositionLocalProvider(LocalContentColor provides colors.primaryAlphaBackground) {
          Box(modifier = Modifier.align(Alignment.CenterStart), contentAlignment = Alignment.TopStart) {
            it()
          }
        }
      }
      // Trailing icon: optional icon or content displayed after title
      trailing?.let {
        CompositionLocalProvider(LocalContentColor provides colors.primaryAlphaBackground) {
          Box(modifier = Modifier.align(Alignment.CenterEnd), contentAlignment = Alignment.TopStart) {
            it()
          }
        }
      }
    }

    // Description text: supporting explanatory content for actions and consequences
    Text(
        text = description,
        color = colors.primaryAlphaBackground,
        textAlign = TextAlign.Center,
        style = typography.body2,
    )

    // Additional content: optional composable for complex dialog content (lists, forms, etc.)
    content?.let {
      it()
    }

    // Spacer: consistent separation between content and actions
    Box(modifier = Modifier.height(dimensionResource(R.dimen.spacing_4)))

    // Action area: row of secondary/primary buttons with an optional tertiary button below
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.spacing_4)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically,
      ) {
        // Responsive layout: secondary action takes space only when present
        // Uses fractional width to ensure balanced button sizing
        if (!secondaryActionLabel.isNullOrEmpty() && onSecondaryActionClick != null) {
          // The secondary button appears only when its label is non-empty and its callback is
          // non-null. If either is missing, the primary button has the row to itself. It takes
          // half the row width, and its end padding is the gap to the primary button.
          Box(modifier = Modifier.fillMaxWidth(0.5f).padding(end = dimensionResource(R.dimen.spacing_4)), contentAlignment = Alignment.TopStart){
            SecondaryButton(secondaryActionLabel, onSecondaryActionClick, expanded = true)
          }
        }
        // Primary action: always present, automatically receives remaining available space
        PrimaryButton(primaryActionLabel, onPrimaryActionClick, expanded = true)
      }
      // The tertiary button follows the same rule: an empty or null label, or a null callback,
      // hides it. It sits below the button row, spaced by spacing_4.
      if (!tertiaryActionLabel.isNullOrEmpty() && onTertiaryActionClick != null) {
        BorderlessButton(tertiaryActionLabel, onTertiaryActionClick, expanded = true)
      }

    }

    // Footer: optional slot below the actions
    footer?.let {
      it()
    }
  }
}

/**
 * Informational dialog body component.
 *
 * Provides a compact header section with leading icon and descriptive text for
 * information-focused dialogs. Features a subtle background treatment.
 *
 * @param leading Leading icon composable displayed at the start of the info section
 * @param text Descriptive text explaining the dialog's informational content
 * @see [SpatialDialogBody] for action-oriented dialog layouts
 */
@Composable
internal fun SpatialDialogInfoBody(
    leading: @Composable () -> Unit,
    text: String,
){
  // The tint is sideNavBackground at 30% alpha, laid over whatever the dialog background is behind
  // it.
  Box(
      modifier = Modifier.background(LocalColorScheme.current.sideNavBackground.copy(alpha = 0.3f)),
    contentAlignment = Alignment.TopStart,
  ) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = dimensionResource(R.dimen.spacing_16), vertical = dimensionResource(R.dimen.spacing_12)),
      horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.spacing_12)),
      verticalAlignment = Alignment.CenterVertically,
    ){
      // The icon and the text get the same 60% alpha secondary colour, so icons that read
      // LocalContentColor match the text.
      CompositionLocalProvider(
          LocalContentColor provides
              LocalColorScheme.current.secondaryAlphaBackground.copy(alpha = 0.6f)
      ) {
        leading()
      }
      Text(
        text = text,
        color = LocalColorScheme.current.secondaryAlphaBackground.copy(alpha = 0.6f),
        style = LocalTypography.current.body2
      )
    }
  }
}

/**
 * Selection list container that provides a section title and a content area for choice options.
 *
 * Creates the structural foundation for choice-based dialogs with proper ISDK spacing and
 * typography hierarchy. Uses flexible column layout to accommodate variable numbers of selection
 * items.
 *
 * @param title Section heading text describing the selection options
 * @param content Selection items to be displayed (SpatialDialogChoiceListItem composables)
 * @see [SpatialDialogChoiceListItem] for individual selection items
 */
@Composable
internal fun SpatialDialogChoiceListBody(
    title: String,
    content: @Composable (ColumnScope.()-> Unit)
){
  // Content runs in this ColumnScope, so each choice item it emits is spaced 16dp from the title
  // and from the others.
  Column(
    verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.spacing_16)),
    horizontalAlignment = Alignment.Start,
  ) {
    Text(
        text = title,
        color = LocalColorScheme.current.primaryAlphaBackground,
        style = LocalTypography.current.body1Strong
    )

    content()
  }
}

/**
 * Individual selection item component for choice-based dialogs supporting rich content.
 *
 * Renders a single choice option with leading icon, title, subtitle, and radio button, with
 * press feedback.
 *
 * Features:
 * - Rich content layout with icon, title, and subtitle
 * - Subtle scaling interaction effects
 * - Radio button integration
 * - Flexible leading content support
 *
 * @param item Configuration object containing all item content and display information
 * @param selected Whether this item is currently selected
 * @param onClick Selection callback invoked when item is tapped
 * @param interactionSource Interaction source for capturing interaction events
 * @see [SpatialChoiceListDialogItem] for item configuration
 * @see [SpatialDialogChoiceListBody] for the container component
 * @see [SpatialRadioButton] for the selection indicator
 */
@Composable
internal fun SpatialDialogChoiceListItem(
    item: SpatialChoiceListDialogItem,
    selected: Boolean,
    onClick: (SpatialChoiceListDialogItem) -> Unit,
    interactionSource: MutableInteractionSource,
){
  // clip comes after scaleOnPressed, so the item is clipped to the small shape.
  Box(
    modifier = Modifier.scaleOnPressed(1.0f, interactionSource = interactionSource).clip(LocalShapes.current.small),
    contentAlignment = Alignment.TopStart,
  ){
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = dimensionResource(R.dimen.spacing_4)),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ){
      Row(
          horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.spacing_8)),
          verticalAlignment = Alignment.CenterVertically,
      ){
        // The leading slot gets the primary text colour, so icons that read LocalContentColor
        // match the item title.
        CompositionLocalProvider(LocalContentColor provides LocalColorScheme.current.primaryAlphaBackground){
          item.leading()
        }
        // The text column takes 80% of the width offered to it, leaving room at the end for the
        // radio button. SpaceBetween then pushes the radio button to the far edge.
        Column(
            modifier = Modifier.fillMaxWidth(0.8f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
          horizontalAlignment = Alignment.Start,
        ){
          Text(
              text = item.title,
              color = LocalColorScheme.current.primaryAlphaBackground,
              style = LocalTypography.current.body1
          )
          // The subtitle uses the same 60% alpha secondary colour as the info body text, which
          // sets it apart from the title.
          Text(
            text = item.subtitle,
            color = LocalColorScheme.current.secondaryAlphaBackground.copy(alpha = 0.6f),
            style = LocalTypography.current.body2
          )
        }
      }
      // This is keyed on both onClick and item, so the radio button gets the same lambda instance
      // across recompositions. A new lambda is made only when the callback or the item changes,
      // and clicks always report the current item.
      val click = remember(onClick, item) {{ onClick(item) }}
      SpatialRadioButton(
        selected = selected,
        onClick = click
      )
    }
  }
}

/**
 * Step progress indicator component for multi-step dialog workflows providing visual progress
 * feedback.
 *
 * Renders a series of horizontal bars representing dialog steps, with completed steps highlighted
 * and current position indicated through color changes. Uses ISDK color tokens for consistent
 * theming and progress visualization.
 *
 * Only displays when total steps > 1 to avoid unnecessary visual noise for single-step dialogs.
 *
 * Visual design:
 * - Equal-width step indicators with proportional spacing
 * - Completed steps use primary progress color
 * - Future steps use muted progress background color
 * - Consistent spacing_4 gap between step bars
 *
 * @param modifier Modifier configuration for styling and layout
 * @param steps Step configuration containing current position and total count
 * @see [SpatialDialogSteps] for step configuration
 */
@Composable
private fun DialogStepIndicator(modifier: Modifier = Modifier, steps: SpatialDialogSteps) {
  // A total of 0 or 1 emits nothing at all, so the caller's modifier, such as the top padding used
  // over a thumbnail, is dropped too and takes no space.
  if (steps.total > 1) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
      // The current step counts as reached. With zero-based indices, total 4 and current 1 colour
      // bars 0 and 1 with progressOnMedia and bars 2 and 3 with progressBarOnMedia. A current at
      // or above total colours every bar, and a negative current colours none.
      for (i in 0 until steps.total) {
        // Step color logic: completed steps use primary color, future steps use muted color
        val color =
            if (i <= steps.current) {
              LocalColorScheme.current.progressOnMedia
            } else {
              LocalColorScheme.current.progressBarOnMedia
            }

        // Individual step indicator bar with equal width distribution
        Box(modifier = Modifier.height(4.dp).weight(1f).background(color = color))

        // Spacing between step indicators (except after the last step)
        if (i < steps.total - 1) {
          // This adds a gap only between bars, so n bars get n-1 gaps. The weighted bars split
          // whatever width is left after the gaps, so with 3 bars there are 2 gaps and each bar
          // gets a third of the rest.
          Box(modifier = Modifier.width(dimensionResource(R.dimen.spacing_4)))
        }
      }
    }
  }
}
