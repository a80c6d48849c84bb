package com.meta.spatial.uiset.dialog

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.meta.spatial.uiset.dialog.foundation.SpatialChoiceListDialogItem
import com.meta.spatial.uiset.dialog.foundation.SpatialDialogChoiceListBody
import com.meta.spatial.uiset.dialog.foundation.SpatialDialogChoiceListItem
import com.meta.spatial.uiset.dialog.foundation.SpatialDialogImpl
import com.meta.spatial.uiset.dialog.foundation.SpatialDialogInfoBody
import com.meta.spatial.uiset.dialog.foundation.SpatialDialogSteps
import com.meta.spatial.uiset.dialog.foundation.SpatialDialogVariant

/**
 * Base dialog component for Spatial UI implementation with Compose field. Provides a customizable interface
 * with optional content sections and multiple actions.
 * @param title Main dialog title text
 * @param description Detailed dialog description text
 * @param primaryChoiceActionLabel Label for primary action button
 * @param onPrimaryChoiceActionClick Callback for primary action button click
 * @param secondaryChoiceActionLabel Label for secondary action button (optional)
 * @param onSecondaryChoiceActionClick Callback for secondary action button click
 * @param tertiaryChoiceActionLabel Label for tertiary action button (optional)
 * @param onTertiaryChoiceActionClick Callback for tertiary action button click
 * @param body Custom body section
 * @param footer Custom footer section
 * @param content Custom content section
 * @param steps Multi-step dialog configuration
 */
@Composable
public fun SpatialBasicDialog(
    title: String,
    description: String,
    primaryChoiceActionLabel: String,
    onPrimaryChoiceActionClick: () -> Unit,
    secondaryChoiceActionLabel: String? = null,
    onSecondaryChoiceActionClick: (() -> Unit)? = null,
    tertiaryChoiceActionLabel: String? = null,
    onTertiaryChoiceActionClick: (() -> Unit)? = null,
    body: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
    steps: SpatialDialogSteps? = null,
) {
  // This is the only wrapper that forwards content and steps. Content and body share the content
  // slot, content first; no leading icon is passed, so that takes the default of
  // SpatialDialogImpl.
  SpatialDialogImpl(
      title = title,
      description = description,
      primaryActionLabel = primaryChoiceActionLabel,
      onPrimaryActionClick = onPrimaryChoiceActionClick,
      variant = SpatialDialogVariant.Basic,
      secondaryActionLabel = secondaryChoiceActionLabel,
      onSecondaryActionClick = onSecondaryChoiceActionClick,
      tertiaryActionLabel = tertiaryChoiceActionLabel,
      onTertiaryActionClick = onTertiaryChoiceActionClick,
      content = { content?.invoke(); body?.invoke() },
      footer = footer,
      steps = steps,
  )
}

/**
 * Convenience dialog implementation with icon display. Extends base dialog with icon-specific features and styling.
 * @param title Main dialog title text
 * @param description Detailed dialog description text
 * @param icon Icon composable
 * @param primaryChoiceActionLabel Label for primary action button
 * @param onPrimaryChoiceActionClick Callback for primary action button click
 * @param secondaryChoiceActionLabel Label for secondary action button (optional)
 * @param onSecondaryChoiceActionClick Callback for secondary action button click
 * @param tertiaryChoiceActionLabel Label for tertiary action button (optional)
 * @param onTertiaryChoiceActionClick Callback for tertiary action button click
 * @param body Custom body section
 * @param footer Custom footer section
 */
@Composable
public fun SpatialIconDialog(
    title: String,
    description: String,
    icon: @Composable () -> Unit,
    primaryChoiceActionLabel: String,
    onPrimaryChoiceActionClick: () -> Unit,
    secondaryChoiceActionLabel: String? = null,
    onSecondaryChoiceActionClick: (() -> Unit)? = null,
    tertiaryChoiceActionLabel: String? = null,
    onTertiaryChoiceActionClick: (() -> Unit)? = null,
    body: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
) {
  // The icon goes through the leading slot beside the title, and the body through the content
  // slot. Content and steps are not passed, so callers cannot reach them from this variant.
  SpatialDialogImpl(
      title = title,
      description = description,
      primaryActionLabel = primaryChoiceActionLabel,
      onPrimaryActionClick = onPrimaryChoiceActionClick,
      variant = SpatialDialogVariant.Icon,
      secondaryActionLabel = secondaryChoiceActionLabel,
      onSecondaryActionClick = onSecondaryChoiceActionClick,
      tertiaryActionLabel = tertiaryChoiceActionLabel,
      onTertiaryActionClick = onTertiaryChoiceActionClick,
      content = body,
      footer = footer,
      leading = icon,
  )
}

/**
 * Convenience dialog implementation with info banner display. Extends base dialog with info-specific features and
 * styling.
 * @param title Main dialog title text
 * @param description Detailed dialog description text
 * @param infoBannerIcon Icon composable for the info banner
 * @param infoBannerText Text to display in the info banner
 * @param primaryChoiceActionLabel Label for primary action button
 * @param onPrimaryChoiceActionClick Callback for primary action button click
 * @param secondaryChoiceActionLabel Label for secondary action button (optional)
 * @param onSecondaryChoiceActionClick Callback for secondary action button click
 * @param tertiaryChoiceActionLabel Label for tertiary action button (optional)
 * @param onTertiaryChoiceActionClick Callback for tertiary action button click
 * @param body Custom body section
 * @param footer Custom footer section
 */
@Composable
public fun SpatialInfoDialog(
    title: String,
    description: String,
    infoBannerIcon: @Composable () -> Unit,
    infoBannerText: String,
    primaryChoiceActionLabel: String,
    onPrimaryChoiceActionClick: () -> Unit,
    secondaryChoiceActionLabel: String? = null,
    onSecondaryChoiceActionClick: (() -> Unit)? = null,
    tertiaryChoiceActionLabel: String? = null,
    onTertiaryChoiceActionClick: (() -> Unit)? = null,
    body: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
) {
  // The banner is built in a lambda passed as content, ahead of the body, so SpatialDialogInfoBody
  // runs only where SpatialDialogImpl invokes it. The icon and text are captured from this call,
  // and a new lambda is made on each recomposition.
  SpatialDialogImpl(
      title = title,
      description = description,
      primaryActionLabel = primaryChoiceActionLabel,
      onPrimaryActionClick = onPrimaryChoiceActionClick,
      variant = SpatialDialogVariant.Info,
      secondaryActionLabel = secondaryChoiceActionLabel,
      onSecondaryActionClick = onSecondaryChoiceActionClick,
      tertiaryActionLabel = tertiaryChoiceActionLabel,
      onTertiaryActionClick = onTertiaryChoiceActionClick,
      footer = footer,
      content = {
        SpatialDialogInfoBody(leading = infoBannerIcon, text = infoBannerText)
        body?.invoke()
      },
  )
}

/**
 * Convenience dialog implementation with choice list display.
 * Extends base dialog with choice list functionality and styling.
 * @param title Main dialog title text
 * @param description Detailed dialog description text
 * @param listHeaderText Header text for the choice list
 * @param selectedItem Currently selected list item
 * @param items List of selectable items to display in the choice body
 * @param onItemSelected Callback when a list item is selected
 * @param primaryChoiceActionLabel Label for primary action button
 * @param onPrimaryChoiceActionClick Callback for primary action button click
 * @param secondaryChoiceActionLabel Label for secondary action button (optional)
 * @param onSecondaryChoiceActionClick Callback for secondary action button click
 * @param tertiaryChoiceActionLabel Label for tertiary action button (optional)
 * @param onTertiaryChoiceActionClick Callback for tertiary action button click
 * @param body Custom body section
 * @param footer Custom footer section
 */
@Composable
public fun SpatialChoiceListDialog(
    title: String,
    description: String,
    listHeaderText: String,
    selectedItem: SpatialChoiceListDialogItem? = null,
    items: List<SpatialChoiceListDialogItem>,
    onItemSelected: (SpatialChoiceListDialogItem) -> Unit,
    primaryChoiceActionLabel: String,
    onPrimaryChoiceActionClick: () -> Unit,
    secondaryChoiceActionLabel: String? = null,
    onSecondaryChoiceActionClick: (() -> Unit)? = null,
    tertiaryChoiceActionLabel: String? = null,
    onTertiaryChoiceActionClick: (() -> Unit)? = null,
    body: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
) {
  // The choice list goes in through content, ahead of the custom body, and the footer is passed
  // alongside it. Content and steps are not forwarded, so this variant always gets whatever
  // defaults SpatialDialogImpl declares for them.
  SpatialDialogImpl(
      title = title,
      description = description,
      primaryActionLabel = primaryChoiceActionLabel,
      onPrimaryActionClick = onPrimaryChoiceActionClick,
      variant = SpatialDialogVariant.ChoiceList,
      secondaryActionLabel = secondaryChoiceActionLabel,
      onSecondaryActionClick = onSecondaryChoiceActionClick,
      tertiaryActionLabel = tertiaryChoiceActionLabel,
      onTertiaryActionClick = onTertiaryChoiceActionClick,
      footer = footer,
      content = {
        SpatialDialogChoiceListBody(title = listHeaderText) {
          // Rows appear in list order, and an empty list shows only the header. A row is marked
          // selected when it equals selectedItem under ==, so a null selectedItem marks no row,
          // and several equal items would all be marked. Clicking a row only reports the item
          // through onItemSelected; the selection shown changes only when the caller passes a new
          // selectedItem.
          items.forEach { item ->
            val isSelected = item == selectedItem
            // The remembered interaction source is keyed by its position in this loop, not by the
            // item, because no key() wraps the call. Each row keeps its own source across
            // recompositions, but if items are reordered, inserted or removed, a source stays with
            // the slot and can end up attached to a different item.
            SpatialDialogChoiceListItem(
                item = item,
                selected = isSelected,
                onClick = { onItemSelected(item) },
                interactionSource = remember { MutableInteractionSource() },
            )
          }
        }
        body?.invoke()
      },
  )
}
