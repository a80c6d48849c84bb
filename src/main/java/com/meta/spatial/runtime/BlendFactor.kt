/*
 * Pairs each blend factor with an integer code, and converts codes back to factors through a
 * lookup map built once from all entries.
 */
package com.meta.spatial.runtime

/** Blend factors used by materials with [BlendMode.LAYER_TINT] enabled. */
public enum class BlendFactor(public val factor: Int) {
  ZERO(0),
  ONE(1),
  SOURCE_ALPHA(2),
  ONE_MINUS_SOURCE_ALPHA(3),
  DESTINATION_ALPHA(4),
  ONE_MINUS_DESTINATION_ALPHA(5);

  public companion object {
    private val map: Map<Int, BlendFactor> = values().associateBy(BlendFactor::factor)
    /**
     * Codes without an entry, such as 6 or -1, throw IllegalArgumentException.
     */
    public fun fromInt(factor: Int): BlendFactor = map[factor] ?: throw IllegalArgumentException()
  }
}
