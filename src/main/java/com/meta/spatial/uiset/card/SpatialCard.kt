package com.meta.spatial.uiset.card

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.meta.spatial.uiset.card.foundation.CardImpl
import com.meta.spatial.uiset.card.foundation.CardVariant
import com.meta.spatial.uiset.theme.SpatialShapeSizes

/**
 * An elevated card with no border.
 *
 * The card is designed to group related content together.
 *
 * @param onClick An optional callback for click click interactions. If null, the card is not
 *   clickable.
 * @param content A composable lambda that defines the content to be displayed inside the card.
 */
@Composable
fun PrimaryCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    cornerRadius: Dp = SpatialShapeSizes.medium,
    content: @Composable ColumnScope.() -> Unit,
) {
  // Cards differ only in the CardVariant passed. Modifier, click handler and corner radius are
  // forwarded unchanged, so a null onClick reaches CardImpl as null.
  CardImpl(CardVariant.Primary, modifier, onClick, cornerRadius = cornerRadius, content = content)
}

/**
 * An elevated secondary card with no border.
 *
 * The card is designed to group related content together.
 *
 * @param onClick An optional callback for click click interactions. If null, the card is not
 *   clickable.
 * @param content A composable lambda that defines the content to be displayed inside the card.
 */
@Composable
fun SecondaryCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    cornerRadius: Dp = SpatialShapeSizes.medium,
    content: @Composable ColumnScope.() -> Unit,
) {
  // Same forwarding as PrimaryCard with the secondary variant. All three cards default to
  // SpatialShapeSizes.medium for the radius.
  CardImpl(CardVariant.Secondary, modifier, onClick, cornerRadius = cornerRadius, content = content)
}

/**
 * A card with a border and no elevation.
 *
 * The card is designed to group related content together.
 *
 * @param onClick An optional callback for click click interactions. If null, the card is not
 *   clickable.
 * @param content A composable lambda that defines the content to be displayed inside the card.
 */
@Composable
fun OutlinedCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    cornerRadius: Dp = SpatialShapeSizes.medium,
    content: @Composable ColumnScope.() -> Unit,
) {
  // The outlined look comes only from CardVariant.Outlined; the other parameters are forwarded in
  // the same order.
  CardImpl(CardVariant.Outlined, modifier, onClick, cornerRadius = cornerRadius, content = content)
}
