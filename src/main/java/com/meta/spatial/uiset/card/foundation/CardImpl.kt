package com.meta.spatial.uiset.card.foundation

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.theme.SpatialShapeSizes
import com.meta.spatial.uiset.util.extension.scaleOnPressed

/**
 * A generic card component that supports pre-defined color palettes.
 *
 * @param variant the visual style of the card.
 * @param modifier an optional [Modifier] for this root layout.
 * @param onClick an optional click lambda that makes the entire card clickable with a scale and
 *   opacity on hover.
 * @param padding the inner padding for the main body of the card.
 * @param cornerRadius the radius of the card's rounded corners.
 * @param content the content of the card, laid out in a column.
 */
@Composable
fun CardImpl(
    variant: CardVariant,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    padding: Dp = SpatialShapeSizes.medium,
    cornerRadius: Dp = SpatialShapeSizes.medium,
    content: @Composable ColumnScope.() -> Unit,
) {
  val colors: CardColors =
      when (variant) {
        CardVariant.Primary -> CardDefaults.primaryCardColors()
        CardVariant.Secondary -> CardDefaults.secondaryCardColors()
        CardVariant.Outlined -> CardDefaults.outlinedCardColors()
      }

  // Only Primary casts a shadow. A zero value skips the shadow modifier entirely.
  val elevation: Dp =
      when (variant) {
        CardVariant.Primary -> SpatialShapeSizes.xSmall
        CardVariant.Secondary -> 0.dp
        CardVariant.Outlined -> 0.dp
      }

  val borderWidth: Dp =
      when (variant) {
        CardVariant.Outlined -> 1.dp
        else -> 0.dp
      }

  // One shape is shared by the shadow, border and clip so their edges line up.
  val shape = RoundedCornerShape(cornerRadius)

  // ---------------------------------------------------------------------------------------------
  // Modifiers
  // ---------------------------------------------------------------------------------------------

  // Root modifier for this composable
  var resolvedModifier = modifier.fillMaxWidth().wrapContentHeight()

  // Clickable modifiers
  if (onClick != null) {
    // This is remembered inside the branch, so switching onClick between null and non-null drops
    // the source and creates a new one.
    val clickableInteractionSource = remember { MutableInteractionSource() }
    val isHovered by clickableInteractionSource.collectIsHoveredAsState()

    // Every modifier in this chain shares one interaction source, so hovering dims the card to 0.8
    // alpha and pressing scales it. The indication is null, so no ripple is drawn. The chain comes
    // before shadow, border and clip, so the scale and fade also apply to them.
    resolvedModifier =
        resolvedModifier
            .semantics { role = Role.Button }
            .graphicsLayer { alpha = if (isHovered) 0.8f else 1f }
            .hoverable(interactionSource = clickableInteractionSource)
            .scaleOnPressed(interactionSource = clickableInteractionSource)
            .clickable(
                interactionSource = clickableInteractionSource,
                indication = null,
                role = Role.Button,
                onClick = onClick)
  }

  // Shadow modifier, if applicable
  if (elevation > 0.dp) {
    // Added before the clip so the shadow draws around the shape instead of being cut off by it.
    resolvedModifier = resolvedModifier.shadow(shape = shape, elevation = elevation)
  }

  // Border modifier, if applicable
  if (borderWidth > 0.dp) {
    resolvedModifier =
        resolvedModifier.border(width = borderWidth, color = colors.borderColor, shape = shape)
  }

  // Clipping modifier
  resolvedModifier = resolvedModifier.clip(shape)

  // ---------------------------------------------------------------------------------------------
  // Composable
  // ---------------------------------------------------------------------------------------------

  Surface(modifier = resolvedModifier, color = colors.backgroundColor) {
    // This overrides the content color Surface derives from its background, so children take the
    // variant's contentColor.
    CompositionLocalProvider(LocalContentColor provides colors.contentColor) {
      // Padding goes inside the Surface so the background fills the padded area.
      Column(
          modifier = Modifier.padding(padding),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
          content = content,
      )
    }
  }
}
