/*
 * Holds a fixed palette of Compose colors as ARGB literals, with the alpha byte first, shared as
 * read-only constants; the object keeps no mutable state.
 */
package com.meta.spatial.uiset.theme

import androidx.compose.ui.graphics.Color

object SpatialColor {
  val b70 = Color(0xff0064e0)
  val b50 = Color(0xff47a5fa)
  val r80 = Color(0xffaa0a1e)
  val r50 = Color(0xfff05f69)
  val g80 = Color(0xff007d1e)
  val g50 = Color(0xff6ee146)
  val y60 = Color(0xfff0aa19)
  val gray110 = Color(0xff0e161b)
  val gray100 = Color(0xff1c2b33)
  val gray90 = Color(0xff283943)
  val gray30 = Color(0xffcbd2d9)
  val gray20 = Color(0xffdee3e9)
  val gray10 = Color(0xfff1f4f7)

  /**
   * Each white shade keeps full RGB and changes only the leading alpha byte; for white10, 0x1a is
   * 26 of 255, about 10% opacity.
   */
  val white10 = Color(0x1affffff)
  val white15 = Color(0x26ffffff)
  val white20 = Color(0x33ffffff)
  val white30 = Color(0x4dffffff)
  val white60 = Color(0x99ffffff)
  val white90 = Color(0xe6ffffff)
  val white100 = Color(0xffffffff)

  /**
   * Same scheme on black: black05 uses alpha 0x0d, 13 of 255, about 5% opacity.
   */
  val black05 = Color(0x0d000000)
  val black10 = Color(0x1a000000)
  val black15 = Color(0x26000000)
  val black20 = Color(0x33000000)
  val black30 = Color(0x4d000000)
  val black40 = Color(0x66000000)
  val black60 = Color(0x99000000)
  val black70 = Color(0xb3000000)
  val black100 = Color(0xff000000)
  val RLDSWhite100 = Color(0xfff1f4f7)
  val RLDSBlack100 = Color(0xff272727)

  val RLDSpanelBlackGradientTop = Color(0xff414141)
  /**
   * Reuses RLDSBlack100 instead of a new literal, so both names always hold the same color.
   */
  val RLDSpanelBlackGradientBottom = RLDSBlack100

  val RLDSpanelWhiteGradientTop = white100
  val RLDSpanelWhiteGradientBottom = Color(0xfff2f2f2)
}
