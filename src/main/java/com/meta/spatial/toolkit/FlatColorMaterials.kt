/*
 * Provides a fixed palette of shared Material objects, each holding only an opaque base color.
 * Every palette entry is a companion property whose lazy initializer passes a 24-bit 0xRRGGBB
 * literal to generateFlatColor. That function splits the literal into red, green and blue bytes,
 * scales each to 0..1 and stores them with alpha 1 in a new Material. Because each entry is built
 * on its first read and the same object is returned on every later read, all callers of one entry
 * share a single Material, and a change made to it is seen by all of them.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Color4

/**
 * Materials with only a flat color, no other properties.
 */
abstract class FlatColorMaterials private constructor() {

  /**
   * Members are reached through the class name, for example FlatColorMaterials.RED; with the
   * constructor private and the class abstract, the companion is the only way to use this type.
   */
  companion object {

    /**
     * Kotlin's lazy uses synchronized initialization by default, so even if several threads read a
     * color at once, generateFlatColor runs only once per property, and no Material is built for
     * colors never read. Worked example: 0xc71585 splits into 199, 21 and 133, giving about
     * (0.780, 0.082, 0.522, 1.0).
     */
    val MEDIUMVIOLETRED: Material by lazy { generateFlatColor(0xc71585) }
    val DEEPPINK: Material by lazy { generateFlatColor(0xff1493) }
    val PALEVIOLETRED: Material by lazy { generateFlatColor(0xdb7093) }
    val HOTPINK: Material by lazy { generateFlatColor(0xff69b4) }
    val LIGHTPINK: Material by lazy { generateFlatColor(0xffb6c1) }
    val PINK: Material by lazy { generateFlatColor(0xffc0cb) }
    val DARKRED: Material by lazy { generateFlatColor(0x8b0000) }
    val RED: Material by lazy { generateFlatColor(0xff0000) }
    val FIREBRICK: Material by lazy { generateFlatColor(0xb22222) }
    val CRIMSON: Material by lazy { generateFlatColor(0xdc143c) }
    val INDIANRED: Material by lazy { generateFlatColor(0xcd5c5c) }
    val LIGHTCORAL: Material by lazy { generateFlatColor(0xf08080) }
    val SALMON: Material by lazy { generateFlatColor(0xfa8072) }
    val DARKSALMON: Material by lazy { generateFlatColor(0xe9967a) }
    val LIGHTSALMON: Material by lazy { generateFlatColor(0xffa07a) }
    val ORANGERED: Material by lazy { generateFlatColor(0xff4500) }
    val TOMATO: Material by lazy { generateFlatColor(0xff6347) }
    val DARKORANGE: Material by lazy { generateFlatColor(0xff8c00) }
    val CORAL: Material by lazy { generateFlatColor(0xff7f50) }
    val ORANGE: Material by lazy { generateFlatColor(0xffa500) }
    val DARKKHAKI: Material by lazy { generateFlatColor(0xbdb76b) }
    val GOLD: Material by lazy { generateFlatColor(0xffd700) }
    val KHAKI: Material by lazy { generateFlatColor(0xf0e68c) }
    val PEACHPUFF: Material by lazy { generateFlatColor(0xffdab9) }
    val YELLOW: Material by lazy { generateFlatColor(0xffff00) }
    val PALEGOLDENROD: Material by lazy { generateFlatColor(0xeee8aa) }
    val MOCCASIN: Material by lazy { generateFlatColor(0xffe4b5) }
    val PAPAYAWHIP: Material by lazy { generateFlatColor(0xffefd5) }
    val LIGHTGOLDENRODYELLOW: Material by lazy { generateFlatColor(0xfafad2) }
    val LEMONCHIFFON: Material by lazy { generateFlatColor(0xfffacd) }
    val LIGHTYELLOW: Material by lazy { generateFlatColor(0xffffe0) }
    val MAROON: Material by lazy { generateFlatColor(0x800000) }
    val BROWN: Material by lazy { generateFlatColor(0xa52a2a) }
    val SADDLEBROWN: Material by lazy { generateFlatColor(0x8b4513) }
    val SIENNA: Material by lazy { generateFlatColor(0xa0522d) }
    val CHOCOLATE: Material by lazy { generateFlatColor(0xd2691e) }
    val DARKGOLDENROD: Material by lazy { generateFlatColor(0xb8860b) }
    val PERU: Material by lazy { generateFlatColor(0xcd853f) }
    val ROSYBROWN: Material by lazy { generateFlatColor(0xbc8f8f) }
    val GOLDENROD: Material by lazy { generateFlatColor(0xdaa520) }
    val SANDYBROWN: Material by lazy { generateFlatColor(0xf4a460) }
    val TAN: Material by lazy { generateFlatColor(0xd2b48c) }
    val BURLYWOOD: Material by lazy { generateFlatColor(0xdeb887) }
    val WHEAT: Material by lazy { generateFlatColor(0xf5deb3) }
    val NAVAJOWHITE: Material by lazy { generateFlatColor(0xffdead) }
    val BISQUE: Material by lazy { generateFlatColor(0xffe4c4) }
    val BLANCHEDALMOND: Material by lazy { generateFlatColor(0xffebcd) }
    val CORNSILK: Material by lazy { generateFlatColor(0xfff8dc) }
    val INDIGO: Material by lazy { generateFlatColor(0x4b0082) }
    val PURPLE: Material by lazy { generateFlatColor(0x800080) }
    val DARKMAGENTA: Material by lazy { generateFlatColor(0x8b008b) }
    val DARKVIOLET: Material by lazy { generateFlatColor(0x9400d3) }
    val DARKSLATEBLUE: Material by lazy { generateFlatColor(0x483d8b) }
    val BLUEVIOLET: Material by lazy { generateFlatColor(0x8a2be2) }
    val DARKORCHID: Material by lazy { generateFlatColor(0x9932cc) }
    val FUCHSIA: Material by lazy { generateFlatColor(0xff00ff) }
    /**
     * This has the same literal as FUCHSIA but is a separate lazy property, so MAGENTA and FUCHSIA
     * are two distinct Material instances with equal colors, and changing one does not change the
     * other.
     */
    val MAGENTA: Material by lazy { generateFlatColor(0xff00ff) }
    val SLATEBLUE: Material by lazy { generateFlatColor(0x6a5acd) }
    val MEDIUMSLATEBLUE: Material by lazy { generateFlatColor(0x7b68ee) }
    val MEDIUMORCHID: Material by lazy { generateFlatColor(0xba55d3) }
    val MEDIUMPURPLE: Material by lazy { generateFlatColor(0x9370db) }
    val ORCHID: Material by lazy { generateFlatColor(0xda70d6) }
    val VIOLET: Material by lazy { generateFlatColor(0xee82ee) }
    val PLUM: Material by lazy { generateFlatColor(0xdda0dd) }
    val THISTLE: Material by lazy { generateFlatColor(0xd8bfd8) }
    val LAVENDER: Material by lazy { generateFlatColor(0xe6e6fa) }
    val MIDNIGHTBLUE: Material by lazy { generateFlatColor(0x191970) }
    val NAVY: Material by lazy { generateFlatColor(0x000080) }
    val DARKBLUE: Material by lazy { generateFlatColor(0x00008b) }
    val MEDIUMBLUE: Material by lazy { generateFlatColor(0x0000cd) }
    val BLUE: Material by lazy { generateFlatColor(0x0000ff) }
    val ROYALBLUE: Material by lazy { generateFlatColor(0x4169e1) }
    val STEELBLUE: Material by lazy { generateFlatColor(0x4682b4) }
    val DODGERBLUE: Material by lazy { generateFlatColor(0x1e90ff) }
    val DEEPSKYBLUE: Material by lazy { generateFlatColor(0x00bfff) }
    val CORNFLOWERBLUE: Material by lazy { generateFlatColor(0x6495ed) }
    val SKYBLUE: Material by lazy { generateFlatColor(0x87ceeb) }
    val LIGHTSKYBLUE: Material by lazy { generateFlatColor(0x87cefa) }
    val LIGHTSTEELBLUE: Material by lazy { generateFlatColor(0xb0c4de) }
    val LIGHTBLUE: Material by lazy { generateFlatColor(0xadd8e6) }
    val POWDERBLUE: Material by lazy { generateFlatColor(0xb0e0e6) }
    val DARKCYAN: Material by lazy { generateFlatColor(0x008b8b) }
    val LIGHTSEAGREEN: Material by lazy { generateFlatColor(0x20b2aa) }
    val CADETBLUE: Material by lazy { generateFlatColor(0x5f9ea0) }
    val DARKTURQUOISE: Material by lazy { generateFlatColor(0x00ced1) }
    val MEDIUMTURQUOISE: Material by lazy { generateFlatColor(0x48d1cc) }
    val TURQUOISE: Material by lazy { generateFlatColor(0x40e0d0) }
    val AQUA: Material by lazy { generateFlatColor(0x00ffff) }
    /**
     * Like MAGENTA, CYAN repeats AQUA's value yet yields its own Material, built on its own first
     * read.
     */
    val CYAN: Material by lazy { generateFlatColor(0x00ffff) }
    val AQUAMARINE: Material by lazy { generateFlatColor(0x7fffd4) }
    val PALETURQUOISE: Material by lazy { generateFlatColor(0xafeeee) }
    val LIGHTCYAN: Material by lazy { generateFlatColor(0xe0ffff) }
    val DARKGREEN: Material by lazy { generateFlatColor(0x006400) }
    val GREEN: Material by lazy { generateFlatColor(0x008000) }
    val DARKOLIVEGREEN: Material by lazy { generateFlatColor(0x556b2f) }
    val FORESTGREEN: Material by lazy { generateFlatColor(0x228b22) }
    val SEAGREEN: Material by lazy { generateFlatColor(0x2e8b57) }
    val OLIVE: Material by lazy { generateFlatColor(0x808000) }
    val OLIVEDRAB: Material by lazy { generateFlatColor(0x6b8e23) }
    val MEDIUMSEAGREEN: Material by lazy { generateFlatColor(0x3cb371) }
    val LIMEGREEN: Material by lazy { generateFlatColor(0x32cd32) }
    val LIME: Material by lazy { generateFlatColor(0x00ff00) }
    val SPRINGGREEN: Material by lazy { generateFlatColor(0x00ff7f) }
    val MEDIUMSPRINGGREEN: Material by lazy { generateFlatColor(0x00fa9a) }
    val DARKSEAGREEN: Material by lazy { generateFlatColor(0x8fbc8f) }
    val MEDIUMAQUAMARINE: Material by lazy { generateFlatColor(0x66cdaa) }
    val YELLOWGREEN: Material by lazy { generateFlatColor(0x9acd32) }
    val LAWNGREEN: Material by lazy { generateFlatColor(0x7cfc00) }
    val CHARTREUSE: Material by lazy { generateFlatColor(0x7fff00) }
    val LIGHTGREEN: Material by lazy { generateFlatColor(0x90ee90) }
    val GREENYELLOW: Material by lazy { generateFlatColor(0xadff2f) }
    val PALEGREEN: Material by lazy { generateFlatColor(0x98fb98) }
    val MISTYROSE: Material by lazy { generateFlatColor(0xffe4e1) }
    val ANTIQUEWHITE: Material by lazy { generateFlatColor(0xfaebd7) }
    val LINEN: Material by lazy { generateFlatColor(0xfaf0e6) }
    val BEIGE: Material by lazy { generateFlatColor(0xf5f5dc) }
    val WHITESMOKE: Material by lazy { generateFlatColor(0xf5f5f5) }
    val LAVENDERBLUSH: Material by lazy { generateFlatColor(0xfff0f5) }
    val OLDLACE: Material by lazy { generateFlatColor(0xfdf5e6) }
    val ALICEBLUE: Material by lazy { generateFlatColor(0xf0f8ff) }
    val SEASHELL: Material by lazy { generateFlatColor(0xfff5ee) }
    val GHOSTWHITE: Material by lazy { generateFlatColor(0xf8f8ff) }
    val HONEYDEW: Material by lazy { generateFlatColor(0xf0fff0) }
    val FLORALWHITE: Material by lazy { generateFlatColor(0xfffaf0) }
    val AZURE: Material by lazy { generateFlatColor(0xf0ffff) }
    val MINTCREAM: Material by lazy { generateFlatColor(0xf5fffa) }
    /**
     * Hex literals are case-insensitive in Kotlin, so the uppercase digits here give the same kind
     * of value as the lowercase ones elsewhere: 0xFFFAFA is 255, 250, 250, or roughly (1.0, 0.980,
     * 0.980).
     */
    val SNOW: Material by lazy { generateFlatColor(0xFFFAFA) }
    val IVORY: Material by lazy { generateFlatColor(0xfffff0) }
    val WHITE: Material by lazy { generateFlatColor(0xffffff) }
    /**
     * Zero in every channel gives (0, 0, 0, 1.0); alpha is fixed at 1 by generateFlatColor, so
     * even black is fully opaque.
     */
    val BLACK: Material by lazy { generateFlatColor(0x000000) }
    val DARKSLATEGRAY: Material by lazy { generateFlatColor(0x2f4f4f) }
    val DIMGRAY: Material by lazy { generateFlatColor(0x696969) }
    val SLATEGRAY: Material by lazy { generateFlatColor(0x708090) }
    /**
     * Equal channels give a neutral gray: 0x80 is 128, and 128/255 is about 0.502, so this sits
     * just above the midpoint of the 0..1 range.
     */
    val GRAY: Material by lazy { generateFlatColor(0x808080) }
    val LIGHTSLATEGRAY: Material by lazy { generateFlatColor(0x778899) }
    val DARKGRAY: Material by lazy { generateFlatColor(0xa9a9a9) }
    val SILVER: Material by lazy { generateFlatColor(0xc0c0c0) }
    val LIGHTGRAY: Material by lazy { generateFlatColor(0xd3d3d3) }
    /**
     * This is the last entry of the palette. A new color is added by declaring another lazy
     * property the same way, with a 0xRRGGBB literal no larger than 0xffffff, since higher bits
     * are dropped by the masks below.
     */
    val GAINSBORO: Material by lazy { generateFlatColor(0xdcdcdc) }

    // Builds an opaque material whose base color is the given 0xRRGGBB value.
    private fun generateFlatColor(hexEncodedColor: Int): Material {
      // A new Material is created on every call, and only its baseColor is set here; each lazy
      // property calls this once, which is what keeps one instance per color.
      val material = Material()
      // Masking before shifting keeps only bits 16 to 23, so anything above 24 bits, such as an
      // alpha byte, is discarded. For 0xff4500, the mask leaves 0xff0000 and the shift gives 255.
      val r = (hexEncodedColor and 0xff0000) shr 16
      // The same input yields 0x4500 after masking, and shifting by 8 gives 0x45, which is 69.
      val g = (hexEncodedColor and 0x00ff00) shr 8
      // Blue sits in the lowest byte, so no shift is needed; for 0xff4500 it is 0.
      val b = hexEncodedColor and 0x0000ff
      // Each channel is divided by 255 so that 0..255 maps onto 0.0..1.0, and 0xff4500 becomes
      // about (1.0, 0.271, 0.0, 1.0). The fourth component is alpha, fixed at 1.0f for every
      // palette entry.
      val color =
          Color4(
              r.toFloat() / 255.toFloat(),
              g.toFloat() / 255.toFloat(),
              b.toFloat() / 255.toFloat(),
              1.0f,
          )
      // The color is assigned before the object is returned, so the lazy delegate caches a
      // Material whose color is already set before any reader can obtain it.
      material.baseColor = color
      return material
    }
  }
}
