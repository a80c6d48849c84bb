/*
 * Declares JNI calls into a native registry of introspection paths, and decodes records in two
 * text formats into Kotlin types. decodeValue parses a `path=T:value` record into a path and a
 * typed Value. decodeMetadata splits a pipe-delimited record with splitEscaped and maps its five
 * fields onto NodeMetadata. Both decoders return null on malformed input.
 */
package com.meta.spatial.introspection

import com.meta.spatial.core.DoNotStripNative

/**
 * Bridges a small JNI surface to the native introspection registry.
 */
@DoNotStripNative
internal object NativeIntrospectionRegistry {
  @JvmStatic external fun nativeSnapshot(pathPrefix: String): Array<String>

  @JvmStatic external fun nativeList(pathPrefix: String): Array<String>

  @JvmStatic external fun nativeRead(path: String): String?

  /** Removes a single exact path. Returns true if removed. */
  @JvmStatic external fun nativeUnregister(path: String): Boolean

  /** Removes the paths under [prefix]. Returns the number removed. */
  @JvmStatic external fun nativeUnregisterSubtree(prefix: String): Int

  @JvmStatic external fun nativeSetProductionMode(value: Boolean)

  /** Decodes `path=T:value`, where `T` is one of `B`, `L`, `D` or `S`. */
  fun decodeValue(encoded: String): Pair<String, Value>? {
    val separator = encoded.indexOf('=')
    // The character after the type code must exist for the colon check; "a=B" has separator 1 and
    // 3 >= 3, so it is rejected, while "a=B:" passes with an empty value.
    if (separator < 0 || separator + 2 >= encoded.length) return null
    if (encoded[separator + 2] != ':') return null
    val path = encoded.substring(0, separator)
    val typeCode = encoded[separator + 1]
    // The path ends at the first '=' and the value is everything after the colon, so "a=S:x=y"
    // gives path "a" and text "x=y".
    val rawValue = encoded.substring(separator + 3)
    val value =
        try {
          // Any Boolean text other than "1", including an empty one, decodes as false.
          when (typeCode) {
            'B' -> Value.BoolValue(rawValue == "1")
            'L' -> Value.LongValue(rawValue.toLong())
            'D' -> Value.DoubleValue(rawValue.toDouble())
            'S' -> Value.StringValue(rawValue)
            else -> return null
          }
        } catch (e: NumberFormatException) {
          return null
        }
    return path to value
  }

  /** Decodes `path|type|visibility|description|unit`; an empty unit becomes null. */
  fun decodeMetadata(encoded: String): NodeMetadata? {
    val parts = splitEscaped(encoded)
    // An unescaped extra pipe makes six fields and rejects the record.
    if (parts.size != 5) return null
    val type: NodeType
    val visibility: Visibility
    try {
      // valueOf needs the exact enum name, so "gauge" fails where "Gauge" succeeds.
      type = NodeType.valueOf(parts[1])
      visibility = Visibility.valueOf(parts[2])
    } catch (e: IllegalArgumentException) {
      return null
    }
    return NodeMetadata(
        path = parts[0],
        type = type,
        visibility = visibility,
        description = parts[3],
        unit = parts[4].ifEmpty { null },
    )
  }

  /** Splits on `|`, treating `\\` and `\|` as escaped characters. */
  internal fun splitEscaped(encoded: String): List<String> {
    val fields = ArrayList<String>()
    val current = StringBuilder(encoded.length)
    var index = 0
    while (index < encoded.length) {
      val character = encoded[index]
      // A trailing backslash, or one before any other character, is kept as written: "a\b" stays
      // "a\b".
      if (character == '\\' && index + 1 < encoded.length) {
        val escaped = encoded[index + 1]
        if (escaped == '\\' || escaped == '|') {
          current.append(escaped)
          index += 2
          continue
        }
      }
      if (character == '|') {
        fields.add(current.toString())
        current.setLength(0)
      } else {
        current.append(character)
      }
      index += 1
    }
    // The last field is always added, so "" yields one empty field and "a|" yields "a" and "".
    fields.add(current.toString())
    return fields
  }
}
