package com.meta.spatial.uiset.navigation

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import com.meta.spatial.uiset.R
import com.meta.spatial.uiset.navigation.foundation.SideNavItemColors
import com.meta.spatial.uiset.navigation.foundation.SideNavItemDefaults
import com.meta.spatial.uiset.theme.LocalShapes
import com.meta.spatial.uiset.theme.LocalTypography
import com.meta.spatial.uiset.util.extension.scaleOnPressed

/**
 * Represents a Spatial Side navigation item.
 *
 * @param icon The icon to be displayed for the side navigation item.
 * @param onClick The click action associated with the side navigation item.
 * @param primaryLabel The primary label for the item.
 * @param modifier The Modifier to be applied to the component.
 * @param interactionSource The [MutableInteractionSource] representing the stream of [Interaction]s
 * for user interactions with this side navigation item.
 * @param secondaryLabel Optional secondary label for additional information.
 * @param isCollapsed Flag indicating if the item is collapsed (default is false).
 * @param isDense Flag indicating if a more dense version of the side nav item is needed.
 * @param showIcon Flag indicating whether to display the icon (default is true).
 * @param isSelected Flag indicating if the item is selected (default is false).
 * @param colors The colors of the side navigation item to use for the foreground and background
 * @param primaryStyle Text style for the primary label.
 * @param secondaryStyle Text style for the secondary label.
 * @param containerColor The color of the container content area.
 */
@Composable
@Suppress("LongMethod")
fun SpatialSideNavItem(
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    primaryLabel: String,
    modifier: Modifier = Modifier,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    secondaryLabel: String? = null,
    isCollapsed: Boolean = false,
    isDense: Boolean = false,
    showIcon: Boolean = true,
    isSelected: Boolean = false,
    colors: SideNavItemColors = SideNavItemDefaults.colors(),
    primaryStyle: TextStyle = LocalTypography.current.body1,
    secondaryStyle: TextStyle = LocalTypography.current.body2,
    containerColor: Color? = null,
) {
    val backgroundColor =
        colors.backgroundColor(enabled = isSelected, color = containerColor)
    val foregroundColorPrimary = colors.primaryColor(enabled = isSelected)
    val foregroundColorSecondary = colors.secondaryColor(enabled = isSelected)

    val horizontalPadding =
        if (isCollapsed) {
          dimensionResource(id = R.dimen.spacing_8)
        } else {
          dimensionResource(id = R.dimen.spacing_16)
        }
    val iconSpace = dimensionResource(id = R.dimen.spacing_12)

    val rowModifier =
        if (isCollapsed) {
          // A collapsed item's width comes from the same dimension as its height, so the collapsed
          // item is square.
          modifier.width(
              if (isDense) dimensionResource(R.dimen.dense_side_nav_item_height)
              else dimensionResource(R.dimen.double_line_nav_item_height))
        } else {
          modifier.fillMaxWidth()
        }
    val sideNavItemHeightModifier =
        Modifier.height(
            if (isDense) dimensionResource(R.dimen.dense_side_nav_item_height)
            else dimensionResource(R.dimen.double_line_nav_item_height))
    // This reads presses from the same interactionSource as clickable, so the scale and the click
    // respond to the same touches.
    val scaleOnPressed =
        Modifier
            .scaleOnPressed(1.0f, interactionSource = interactionSource)
            .background(
                color = backgroundColor.value,
                shape = if (isDense) LocalShapes.current.large else LocalShapes.current.small,
            )
    // Order matters: the caller's modifier and width come first, then press scale, background and
    // clip, then the fixed height, and clickable last so the press indication is drawn inside the
    // clipped shape. Dense items use the large shape and others the small one, for both background
    // and clip, so the two outlines match.
    val clip = rowModifier.then(scaleOnPressed.let {
        if (isDense) it.clip(LocalShapes.current.large)
        else it.clip(LocalShapes.current.small)
    }).then(sideNavItemHeightModifier).then(Modifier.clickable(
        interactionSource,
        LocalIndication.current,
        role = Role.Button,
        onClick = onClick,
    ))
    // This is a line count, not an overflow mode: one line for dense items, two otherwise. It only
    // limits the primary label.
    val textOverflow = if (isDense) 1 else 2
    Box(
        modifier = clip) {
          // When collapsed, only the centered icon is drawn: labels are dropped, and showIcon is
          // ignored.
          if (isCollapsed) {
            Box(
                modifier = Modifier.align(Alignment.Center),
            ) {
              // The icon picks up the primary foreground color through LocalContentColor, so icons
              // that use the content color follow the selection state.
              CompositionLocalProvider(LocalContentColor provides foregroundColorPrimary.value) {
                icon()
              }
            }
          } else {
            Row(
                modifier =
                    Modifier.fillMaxWidth()
                        .padding(
                            horizontal = horizontalPadding,
                            vertical = dimensionResource(id = R.dimen.spacing_8),
                        ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                  if (showIcon) {
                    CompositionLocalProvider(LocalContentColor provides foregroundColorPrimary.value) {
                      icon()
                    }
                    // The spacer is only added with the icon, so without an icon the text starts
                    // right at the padding.
                    Spacer(modifier = Modifier.width(iconSpace))
                  }
                  // fillMaxHeight with centered arrangement keeps one or two labels vertically
                  // centered within the fixed item height.
                  Column(
                      modifier = Modifier.fillMaxHeight(),
                      verticalArrangement = Arrangement.Center,
                      horizontalAlignment = Alignment.Start) {
                        Text(
                            text = primaryLabel,
                            style = primaryStyle.copy(color = foregroundColorPrimary.value),
                            maxLines = textOverflow,
                        )
                        // Only a null label is skipped; an empty string still adds a Text.
                        secondaryLabel?.let {
                          Text(
                              text = secondaryLabel,
                              style = secondaryStyle.copy(color = foregroundColorSecondary.value),
                          )
                        }
                      }
                }
          }
        }
}
