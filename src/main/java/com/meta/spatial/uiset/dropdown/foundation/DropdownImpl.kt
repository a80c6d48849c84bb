/*
 * Draws a clickable dropdown pill and its popup menu with Jetpack Compose. DropdownImpl takes its
 * colors and text from the selected item when there is one, or else from the variant and the title
 * and subtitle. It draws either a round icon-only pill or a wider pill with text and an optional
 * chevron, and a click flips a local expanded flag. That flag drives a Material3 DropdownMenu that
 * draws each item through SpatialDropdownMenuItem. Picking an item reports it through
 * onItemSelected unless readOnly is set, and then closes the menu. Item colors come from the same
 * Filled and Borderless defaults, keyed by variant and by whether the item is selected.
 */
package com.meta.spatial.uiset.dropdown.foundation

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.R
import com.meta.spatial.uiset.theme.SpatialShapeSizes
import com.meta.spatial.uiset.theme.icons.SpatialIcons
import com.meta.spatial.uiset.theme.icons.regular.chevronDown
import com.meta.spatial.uiset.theme.LocalColorScheme
import com.meta.spatial.uiset.theme.LocalShapes
import com.meta.spatial.uiset.theme.LocalTypography
import com.meta.spatial.uiset.util.extension.scaleOnPressed

/**
 * The open state lives only inside this composable, so callers can't open or close the menu. They
 * only see choices through onItemSelected and pass the current choice back as selectedItem. The
 * same interactionSource drives both the press-scale and the click ripple of the pill.
 */
@Composable
public fun DropdownImpl(
    modifier: Modifier = Modifier,
    variant: DropdownPillVariant,
    icon: @Composable (() -> Unit)? = null,
    title: String? = null,
    subtitle: String? = null,
    initialBehavior: DropdownInitialBehavior,
    items: List<SpatialDropdownItem>,
    enabled: Boolean = true,
    selectedItem: SpatialDropdownItem? = null,
    onItemSelected: (SpatialDropdownItem) -> Unit,
    interactionSource: MutableInteractionSource,
    showChevron: Boolean = true,
    menuModifier: Modifier = Modifier,
    showDividers: Boolean = false,
    readOnly: Boolean = false,
) {
  // The icon-only layout needs both an Icon variant and ShowIcon. An Icon variant with any other
  // initial behavior falls through to the text-pill layout, but without the chevron, because the
  // chevron is limited to Standard variants.
  val isIconVariant = variant is DropdownPillVariant.Icon
  // Icon variants start as a round icon-only pill
  val showIcon = isIconVariant && initialBehavior == DropdownInitialBehavior.ShowIcon

  // It is remembered so the open state survives recomposition. Both the pill click and the menu
  // dismiss write to it.
  var expanded by remember { mutableStateOf(false) }

  // Any selection overrides the variant and paints the pill with the theme's primaryButton color.
  // Without a selection, a Standard and an Icon variant of the same style (Filled or Borderless)
  // resolve to the same pill background.
  val containerColor =
      if (selectedItem != null) LocalColorScheme.current.primaryButton
      else
          when (variant) {
            is DropdownPillVariant.Standard.Filled ->
                FilledDropdownDefaults.colors().pillBackgroundColor
            is DropdownPillVariant.Standard.Borderless ->
                BorderlessDropdownDefaults.colors().pillBackgroundColor
            is DropdownPillVariant.Icon.Filled ->
                FilledDropdownDefaults.colors().pillBackgroundColor
            is DropdownPillVariant.Icon.Borderless ->
                BorderlessDropdownDefaults.colors().pillBackgroundColor
          }

  // This follows the same rule as the background. A selection switches to primaryOpaqueButton, and
  // the result tints the title, the subtitle, the icon (through LocalContentColor) and the
  // chevron.
  val contentColor =
      if (selectedItem != null) LocalColorScheme.current.primaryOpaqueButton
      else
          when (variant) {
            is DropdownPillVariant.Standard.Filled ->
                FilledDropdownDefaults.colors().pillForegroundColor
            is DropdownPillVariant.Standard.Borderless ->
                BorderlessDropdownDefaults.colors().pillForegroundColor
            is DropdownPillVariant.Icon.Filled ->
                FilledDropdownDefaults.colors().pillForegroundColor
            is DropdownPillVariant.Icon.Borderless ->
                BorderlessDropdownDefaults.colors().pillForegroundColor
          }

  // Each line falls back on its own. A selected item with a title but a null subtitle shows its
  // title over the caller's subtitle parameter, not a blank line.
  val displayTitle = selectedItem?.title ?: title
  val displaySubtitle = selectedItem?.subtitle ?: subtitle
  // A selection also changes the shape and hides the chevron below, not just the colors.
  val showSelectedBackground = selectedItem != null

  // A 100.dp corner radius is clamped by Compose to half the pill's height, so the unselected pill
  // is a capsule. A selected pill takes the theme's small shape instead.
  val pillShape = if (showSelectedBackground) LocalShapes.current.small else RoundedCornerShape(100.dp)

  Box(
      modifier =
          if (showIcon) {
            // In the icon-only branch, the caller's modifier is chained after the circular
            // background, so padding or size it adds lands inside the drawn circle and is clipped
            // to it. The pill only wraps its content, so it is as large as the 40.dp icon box.
            Modifier
                .scaleOnPressed(1.0f, 0, interactionSource)
                .alpha(if (enabled) 1.0f else 0.35f)
                .wrapContentSize()
                .background(containerColor, CircleShape)
                .then(modifier.clip(CircleShape))
                .semantics { this.role = Role.Button }
                .clickable(
                    interactionSource = interactionSource,
                    indication = LocalIndication.current,
                    enabled = enabled,
                    role = Role.DropdownList,
                    onClick = { expanded = !expanded },
                )
          } else {
            // Here the caller's modifier comes first and so wraps the whole pill from outside.
            // Disabled pills keep their layout but drop to 35% opacity, and the click is turned
            // off.
            modifier
                .scaleOnPressed(1.0f, 0, interactionSource)
                .alpha(if (enabled) 1.0f else 0.35f)
                .width(dimensionResource(R.dimen.dropdown_pill_min_width))
                .background(containerColor, pillShape)
                .clip(pillShape)
                .semantics { this.role = Role.Button }
                .clickable(
                    interactionSource = interactionSource,
                    indication = LocalIndication.current,
                    enabled = enabled,
                    role = Role.DropdownList,
                    onClick = { expanded = !expanded },
                )
          },
      contentAlignment = Alignment.TopStart) {
        // In the icon-only layout a null icon draws nothing inside the circle, so only the
        // background shows.
        if (showIcon) {
          // Providing LocalContentColor lets a Material Icon inside the slot take the pill's
          // content color without an explicit tint.
          CompositionLocalProvider(LocalContentColor provides contentColor) {
            if (icon != null) {
              Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                icon()
              }
            }
          }
        } else {
          // SpaceBetween keeps the icon and text at the start and pushes the chevron row to the
          // far end of the fixed-width pill.
          Row(
              modifier = Modifier.fillMaxWidth(),
              horizontalArrangement = Arrangement.SpaceBetween,
              verticalAlignment = Alignment.CenterVertically,
          ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                  if (icon != null) {
                    // The empty padded Box works only as a leading gap of SpatialShapeSizes.small
                    // before the icon.
                    Box(modifier = Modifier.padding(start = SpatialShapeSizes.small))

                    CompositionLocalProvider(LocalContentColor provides contentColor) {
                      Box(
                          modifier =
                              Modifier.size(dimensionResource(R.dimen.button_icon_size))
                                  .clip(CircleShape),
                          contentAlignment = Alignment.Center,
                      ) {
                        icon()
                      }
                    }
                  }

                  // With a subtitle, the vertical padding shrinks from small to xSmall so the two
                  // lines fit in about the height of a one-line pill.
                  Column(
                      modifier =
                          Modifier.padding(
                              horizontal = SpatialShapeSizes.small,
                              vertical =
                                  if (displaySubtitle != null) SpatialShapeSizes.xSmall
                                  else SpatialShapeSizes.small,
                          ),
                      verticalArrangement = Arrangement.Top,
                      horizontalAlignment = Alignment.Start,
                  ) {
                    if (displayTitle != null) {
                      Text(
                          text = displayTitle,
                          color = contentColor,
                          style = LocalTypography.current.body1,
                      )
                    }
                    if (displaySubtitle != null) {
                      // An empty Box gives the threeXS gap between the title and the subtitle.
                      Box(modifier = Modifier.padding(top = SpatialShapeSizes.threeXS))
                      // The subtitle reuses the content color at 60% alpha, so it looks dimmer
                      // than the title in every color state.
                      Text(
                          text = displaySubtitle,
                          color = contentColor.copy(alpha = 0.6f),
                          style = LocalTypography.current.body2,
                      )
                    }
                  }
                }

            // The chevron appears only for Standard variants with no selection and with
            // showChevron set. For example, a Standard.Filled pill with a selected item shows no
            // chevron.
            if (variant is DropdownPillVariant.Standard && !showSelectedBackground && showChevron) {
              Row(
                  horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Icon(
                        imageVector = SpatialIcons.Regular.chevronDown,
                        contentDescription = "",
                        modifier = Modifier.size(dimensionResource(R.dimen.button_icon_size)),
                        tint = contentColor,
                    )
                    // The trailing padded Box keeps the chevron xSmall away from the pill's end
                    // edge.
                    Box(modifier = Modifier.padding(end = SpatialShapeSizes.xSmall))
                  }
            }
          }
        }
      }

  // The menu is always forced to 200.dp wide. The default horizontal padding is added only when
  // menuModifier is the bare Modifier, and a custom one is appended afterward, so its own padding
  // and styling apply instead.
  val finalMenuModifier =
      Modifier.requiredWidth(200.dp).let {
        if (menuModifier == Modifier) {
          it.padding(horizontal = SpatialShapeSizes.small)
        } else {
          it
        }
      } then menuModifier
  // A custom menu modifier takes over the menu's look, so the container stays transparent
  val menuContainerColor =
      if (menuModifier != Modifier) Color.Transparent else LocalColorScheme.current.menu

  // The menu opens xSmall below the pill. Any dismiss, such as an outside tap, sets expanded back
  // to false.
  DropdownMenu(
      expanded = expanded,
      onDismissRequest = { expanded = false },
      modifier = finalMenuModifier,
      offset = DpOffset(0.dp, SpatialShapeSizes.xSmall),
      shape = LocalShapes.current.small,
      containerColor = menuContainerColor,
  ) {
    // An item counts as selected when it equals selectedItem, so the check depends on how
    // SpatialDropdownItem defines equality. An empty list still opens an empty menu.
    items.forEachIndexed { index, item ->
      SpatialDropdownMenuItem(
          item = item,
          selected = item == selectedItem,
          onClick = {
            // A read-only menu only shows the items; picking one just closes it.
            if (!readOnly) onItemSelected(item)
            expanded = false
          },
          variant = variant,
      )
      // Dividers go only between items. Three items get two dividers, and a single item gets none.
      if (showDividers && index < items.lastIndex) {
        HorizontalDivider(thickness = 1.dp, color = Color.White.copy(alpha = 0.15f))
      }
    }
  }
}

/**
 * One menu row. Its background and foreground colors depend on the variant's Filled or Borderless
 * defaults and on whether it is selected. The click hands the item back to onClick, and the caller
 * decides whether that selects it and closes the menu.
 */
@Composable
public fun SpatialDropdownMenuItem(
    item: SpatialDropdownItem,
    selected: Boolean,
    onClick: (SpatialDropdownItem) -> Unit,
    variant: DropdownPillVariant,
) {
  // Each row keeps its own interaction source, so pressing one row scales and ripples only that
  // row.
  val interactionSource = remember { MutableInteractionSource() }

  // Unlike the pill, the row colors don't switch to primary colors on selection. They come from
  // itemBackgroundColor(selected) and itemForegroundColor(selected) of the style's defaults.
  val containerColor =
      when (variant) {
        is DropdownPillVariant.Standard.Filled ->
            FilledDropdownDefaults.colors().itemBackgroundColor(selected)
        is DropdownPillVariant.Standard.Borderless ->
            BorderlessDropdownDefaults.colors().itemBackgroundColor(selected)
        is DropdownPillVariant.Icon.Filled ->
            FilledDropdownDefaults.colors().itemBackgroundColor(selected)
        is DropdownPillVariant.Icon.Borderless ->
            BorderlessDropdownDefaults.colors().itemBackgroundColor(selected)
      }

  val contentColor =
      when (variant) {
        is DropdownPillVariant.Standard.Filled ->
            FilledDropdownDefaults.colors().itemForegroundColor(selected)
        is DropdownPillVariant.Standard.Borderless ->
            BorderlessDropdownDefaults.colors().itemForegroundColor(selected)
        is DropdownPillVariant.Icon.Filled ->
            FilledDropdownDefaults.colors().itemForegroundColor(selected)
        is DropdownPillVariant.Icon.Borderless ->
            BorderlessDropdownDefaults.colors().itemForegroundColor(selected)
      }

  // The 2.dp vertical padding comes before the background, so it leaves a visible gap between
  // rows. A disabled item is drawn at 35% opacity and its click is turned off, so its onClick
  // never fires.
  Box(
      modifier =
          Modifier.scaleOnPressed(1.0f, 0, interactionSource)
              .alpha(if (item.enabled) 1.0f else 0.35f)
              .fillMaxWidth()
              .padding(vertical = 2.dp)
              .background(containerColor, LocalShapes.current.small)
              .clip(LocalShapes.current.small)
              .semantics { this.role = Role.Button }
              .clickable(
                  interactionSource = interactionSource,
                  indication = LocalIndication.current,
                  enabled = item.enabled,
                  role = Role.DropdownList,
                  onClick = { onClick(item) },
              ),
      contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
          Row(
              horizontalArrangement = Arrangement.Start,
              verticalAlignment = Alignment.CenterVertically) {
                // Without a leading slot, both the spacer and the icon box are skipped, and the
                // text starts at the Column's own padding.
                item.leading?.let { leading ->
                  Box(modifier = Modifier.padding(start = SpatialShapeSizes.small))

                  CompositionLocalProvider(LocalContentColor provides contentColor) {
                    Box(
                        modifier =
                            Modifier.size(dimensionResource(R.dimen.button_icon_size))
                                .clip(CircleShape),
                        contentAlignment = Alignment.TopStart,
                    ) {
                      leading()
                    }
                  }
                }

                // Rows always use xSmall vertical padding, whether or not a subtitle is present,
                // unlike the pill's padding.
                Column(
                    modifier =
                        Modifier.padding(
                            horizontal = SpatialShapeSizes.small,
                            vertical = SpatialShapeSizes.xSmall),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                  // Title and subtitle are each optional. With both null, the row shows only its
                  // padding plus any leading or suffix content.
                  item.title?.let {
                    Text(
                        text = it,
                        color = contentColor,
                        style = LocalTypography.current.body1,
                    )
                  }
                  // The subtitle uses the same 60% alpha dimming as the pill's subtitle.
                  item.subtitle?.let {
                    Text(
                        text = it,
                        color = contentColor.copy(alpha = 0.6f),
                        style = LocalTypography.current.body2,
                    )
                  }
                }
              }

          // The suffix sits at the row's far end because of the outer SpaceBetween, with a small
          // inset from the right edge.
          item.suffix?.let { suffix ->
            Box(
                modifier = Modifier.padding(end = SpatialShapeSizes.small),
                contentAlignment = Alignment.TopStart) {
                  suffix()
                }
          }
        }
      }
}
