/*
 * Shows a tooltip while the pointer hovers over an anchor. SpatialTooltip wraps the anchor in a
 * hoverable Box that reports hover events to a MutableInteractionSource. It reads the hovered
 * state back from that same source, and while it is true it composes a Popup holding
 * SpatialTooltipContent. The content is a menu-colored, rounded box with an optional circular
 * icon, a title and an optional subtitle, all styled from the theme's composition locals.
 */
package com.meta.spatial.uiset.tooltip

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.meta.spatial.uiset.R
import com.meta.spatial.uiset.theme.LocalColorScheme
import com.meta.spatial.uiset.theme.LocalShapes
import com.meta.spatial.uiset.theme.LocalTypography

/**
 * The default offset of IntOffset(0, -100) is in pixels and moves the popup 100 pixels up from its
 * aligned position. Passing in a source lets a caller observe or share the hover state.
 */
@Composable
fun SpatialTooltip(
    title: String,
    subtitle: String? = null,
    icon: @Composable (() -> Unit)? = null,
    anchor: @Composable () -> Unit,
    alignment: Alignment = Alignment.Center,
    offset: IntOffset = IntOffset(0, -100),
    source: MutableInteractionSource = remember { MutableInteractionSource() },
) {
  // Hovered state becomes true only from hover interactions emitted into this source, here by the
  // hoverable modifier below.
  val isHovered by source.collectIsHoveredAsState()

  Box(
      modifier = Modifier.hoverable(interactionSource = source),
      contentAlignment = Alignment.TopStart) {
        anchor()
      }
  // The popup exists only while hovered, so it is removed as soon as hover ends.
  if (isHovered) {
    Popup(
        alignment = alignment,
        offset = offset,
        properties = PopupProperties(clippingEnabled = true)) {
          SpatialTooltipContent(title = title, subtitle = subtitle, icon = icon)
        }
  }
}

@Composable
fun SpatialTooltipContent(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String? = null,
    icon: @Composable (() -> Unit)? = null,
) {
  Box(
      modifier =
          modifier
              .background(
                  color = LocalColorScheme.current.menu, shape = LocalShapes.current.xSmall)
              .padding(
                  horizontal = dimensionResource(R.dimen.spacing_12),
                  vertical = 10.dp),
      contentAlignment = Alignment.TopStart) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
          // Without an icon, the title starts at the left padding, with no circle and no gap.
          if (icon != null) {
            Box(
                modifier =
                    Modifier.size(dimensionResource(R.dimen.tooltip_icon_size))
                        .background(
                            color = LocalColorScheme.current.secondaryButton,
                            shape = CircleShape)
                        .clip(CircleShape),
                contentAlignment = Alignment.Center) {
                  icon()
                }
            // The Spacer has no size of its own, so its end padding alone makes a horizontal gap
            // of spacing_12.
            Spacer(
                modifier = Modifier.padding(end = dimensionResource(R.dimen.spacing_12)),
            )
          }
          Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = title,
                color = LocalColorScheme.current.primaryAlphaBackground,
                style =
                    subtitle.let {
                      if (it == null) {
                        LocalTypography.current.body1
                      } else {
                        LocalTypography.current.body1Strong
                      }
                    },
            )
            // A 2 dp top-padding Spacer separates the subtitle from the title; with a null
            // subtitle, neither is composed.
            subtitle?.let {
              Spacer(modifier = Modifier.padding(top = 2.dp))
              Text(
                  text = it,
                  color = LocalColorScheme.current.secondaryAlphaBackground,
                  style = LocalTypography.current.body1,
              )
            }
          }
        }
      }
}
