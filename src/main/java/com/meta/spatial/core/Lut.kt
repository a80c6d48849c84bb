package com.meta.spatial.core

import android.graphics.Bitmap
import android.graphics.Color
import java.io.IOException

/**
 * Represents a Look-Up Table (LUT) with RGBA entries. Each entry in the LUT is an integer in the
 * format 0xAABBGGRR (AA: alpha, BB: blue, GG: green, RR: red).
 *
 * @param dimension The dimension of the LUT.
 */
class Lut(val dimension: Int = 16) {
  /**
   * One entry per cube cell: dimension 16 gives 4096 entries, and 32 gives 32768.
   */
  val table: IntArray = IntArray(dimension * dimension * dimension)

  companion object {
    /**
     * Loads a LUT from a bitmap (LUT cube) image.
     *
     * Supported images are a 1024 x 32 image with 32x32x32 color lookup, or a 256 x 16 image with
     * 16x16x16 color lookup.
     *
     * @param bitmap The bitmap containing LUT cube data.
     * @return The loaded [Lut] or null if parsing fails.
     */
    fun fromBitmap(bitmap: Bitmap): Lut? {
      return try {
        // Each supported size has exactly as many pixels as the table has entries, for example 256
        // × 16 = 4096.
        val dim =
            when {
              bitmap.width == 256 && bitmap.height == 16 -> 16
              bitmap.width == 1024 && bitmap.height == 32 -> 32
              else -> throw Exception("LUT.fromBitmap: bitmap is an unsupported size!")
            }
        val lut = Lut(dim)
        // Stride equals the width, so the rows fill the table back to back.
        bitmap.getPixels(lut.table, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The pixels color sample is in ARGB format.
        // We want it in ABGR, switch red and blue channels
        lut.table.forEachIndexed { i, pixel ->
          val red = Color.red(pixel)
          val green = Color.green(pixel)
          val blue = Color.blue(pixel)
          val alpha = Color.alpha(pixel)
          // Swaps the red and blue bytes, so 0xFF102030 becomes 0xFF302010.
          lut.table[i] = (alpha shl 24) or (blue shl 16) or (green shl 8) or red
        }
        lut
      } catch (e: IOException) {
        println("Error reading image file: ${e.message}")
        null
      } catch (e: Exception) {
        // An unsupported size or any other failure yields null instead of throwing.
        println("Error creating LUT: ${e.message}")
        null
      }
    }

    /**
     * Creates a simple identity LUT that can be used to adjust brightness/tint. For example,
     * passing Vector3(0.8f, 1.0f, 0.8f) will make the image darker and a bit greener.
     *
     * @param scale The scaling factors to apply to each color channel.
     * @return The generated [Lut].
     */
    fun fromScale(scale: Vector3): Lut {
      // Uses the default dimension 16.
      val lut = Lut()
      for (r in 0 until lut.dimension) {
        for (g in 0 until lut.dimension) {
          for (b in 0 until lut.dimension) {
            // Multiplying by 17 spreads indices 0..15 across 0..255, so 15 maps to 255 before the
            // scale is applied.
            lut.setMapping(
                r,
                g,
                b,
                ((r * 16 + r) * scale.x).toInt().coerceIn(0, 255),
                ((g * 16 + g) * scale.y).toInt().coerceIn(0, 255),
                ((b * 16 + b) * scale.z).toInt().coerceIn(0, 255),
            )
          }
        }
      }
      return lut
    }
  }

  /**
   * Sets the color mapping for a specific input RGB value.
   *
   * @param srcR Source red component.
   * @param srcG Source green component.
   * @param srcB Source blue component.
   * @param toR Target red component.
   * @param toG Target green component.
   * @param toB Target blue component.
   */
  fun setMapping(srcR: Int, srcG: Int, srcB: Int, toR: Int, toG: Int, toB: Int) {
    // Each source component is checked in R, G, B order, and the first one out of range throws.
    if (srcR in 0..(dimension - 1)) {
      if (srcG in 0..(dimension - 1)) {
        if (srcB in 0..(dimension - 1)) {
          // With dimension 16, red varies fastest: (1, 2, 3) lands at 1 + 32 + 768 = 801.
          table[srcR + dimension * srcG + dimension * dimension * srcB] =
              ((0xFF shl 24) or (toB shl 16) or (toG shl 8) or toR)
        } else {
          throw Exception("srcB = $srcB is out of range of 0..${dimension - 1}")
        }
      } else {
        throw Exception("srcG = $srcG is out of range of 0..${dimension - 1}")
      }
    } else {
      throw Exception("srcR = $srcR is out of range of 0..${dimension - 1}")
    }
  }
}
