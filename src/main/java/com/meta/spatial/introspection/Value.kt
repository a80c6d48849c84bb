package com.meta.spatial.introspection

/**
 * A strongly-typed value read from the introspection tree.
 */
public sealed class Value {
  /** Signed integer scalar. */
  public data class LongValue(public val value: Long) : Value()

  /** IEEE 754 double scalar. */
  public data class DoubleValue(public val value: Double) : Value()

  /** Boolean scalar. */
  public data class BoolValue(public val value: Boolean) : Value()

  /** Text, including empty strings. */
  public data class StringValue(public val value: String) : Value()
}
