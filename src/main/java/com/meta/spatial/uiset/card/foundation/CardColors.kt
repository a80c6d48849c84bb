package com.meta.spatial.uiset.card.foundation

import androidx.compose.ui.graphics.Color

/**
 * Represents the color palette for a card in different variants.
 *
 * @param backgroundColor The background color of the card.
 * @param contentColor The color of the content within the card.
 * @param borderColor The border color of the card.
 */
data class CardColors(val backgroundColor: Color, val contentColor: Color, val borderColor: Color)
