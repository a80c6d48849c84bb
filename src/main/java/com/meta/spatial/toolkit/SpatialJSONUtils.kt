/*
 * Converts parsed org.json values and strings into spatial core types: vectors, colors,
 * quaternions, poses, UUIDs, URIs and typed maps. The OrNull array converters return null for a
 * null input but throw IllegalArgumentException when the array has the wrong length, so a missing
 * value and a malformed one are handled differently. Pose parsing builds on the Vector3 and
 * quaternion converters. Map parsing reads each [key, value] pair and picks a scalar getter or one
 * of these converters from a type-name string.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Color4
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.SpatialSDKInternalTestingAPI
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

@SpatialSDKInternalTestingAPI
public object SpatialJSONUtils {
  public fun JSONArrayToVector2OrNull(jsonArray: JSONArray?): Vector2? {
    if (jsonArray == null) {
      return null
    }
    // The length must match exactly, so a 3-element array throws here rather than being truncated
    // or padded.
    if (jsonArray.length() != 2) {
      throw IllegalArgumentException("Expected vector2 array of length 2 but got " + jsonArray.length())
    }
    return Vector2(
        jsonArray.getDouble(0).toFloat(),
        jsonArray.getDouble(1).toFloat(),
    )
  }

  public fun JSONArrayToVector3OrNull(jsonArray: JSONArray?): Vector3? {
    if (jsonArray == null) {
      return null
    }
    if (jsonArray.length() != 3) {
      throw IllegalArgumentException("Expected vector3 array of length 3 but got " + jsonArray.length())
    }

    return Vector3(
        jsonArray.getDouble(0).toFloat(),
        jsonArray.getDouble(1).toFloat(),
        jsonArray.getDouble(2).toFloat(),
    )
  }

  /**
   * The default applies only to a null array; a wrong-length array still throws, because the
   * OrNull call fails before the elvis is reached.
   */
  public fun JSONArrayToVector3OrDefault(
      jsonArray: JSONArray?,
      default: Vector3 = Vector3(0f),
  ): Vector3 {
    return JSONArrayToVector3OrNull(jsonArray) ?: default
  }

  public fun JSONArrayToVector4OrNull(jsonArray: JSONArray?): Vector4? {
    if (jsonArray == null) {
      return null
    }
    if (jsonArray.length() != 4) {
      throw IllegalArgumentException("Expected vector4 array of length 4 but got " + jsonArray.length())
    }
    return Vector4(
        jsonArray.getDouble(0).toFloat(),
        jsonArray.getDouble(1).toFloat(),
        jsonArray.getDouble(2).toFloat(),
        jsonArray.getDouble(3).toFloat(),
    )
  }

  public fun JSONArrayToColor4OrNull(jsonArray: JSONArray?): Color4? {
    if (jsonArray == null) {
      return null
    }
    if (jsonArray.length() != 4) {
      throw IllegalArgumentException("Expected color4 array of length 4 but got " + jsonArray.length())
    }
    return Color4(
        jsonArray.getDouble(0).toFloat(),
        jsonArray.getDouble(1).toFloat(),
        jsonArray.getDouble(2).toFloat(),
        jsonArray.getDouble(3).toFloat(),
    )
  }

  // The JSON array is ordered x, y, z, w; the constructor takes w first.
  public fun JSONArrayToQuaternionOrNull(jsonArray: JSONArray?): Quaternion? {
    if (jsonArray == null) {
      return null
    }
    if (jsonArray.length() != 4) {
      throw IllegalArgumentException("Expected quaternion array of length 4 but got " + jsonArray.length())
    }
    // For example, [0.1, 0.2, 0.3, 0.9] becomes Quaternion(0.9, 0.1, 0.2, 0.3).
    return Quaternion(
        jsonArray.getDouble(3).toFloat(),
        jsonArray.getDouble(0).toFloat(),
        jsonArray.getDouble(1).toFloat(),
        jsonArray.getDouble(2).toFloat(),
    )
  }

  /**
   * As with the Vector3 variant, the default covers only a null array, and a bad length still
   * throws.
   */
  public fun JSONArrayToQuaternionOrDefault(
      jsonArray: JSONArray?,
      default: Quaternion = Quaternion(),
  ): Quaternion {
    return JSONArrayToQuaternionOrNull(jsonArray) ?: default
  }

  /**
   * Nothing checks the length, so an empty array yields an empty FloatArray.
   */
  public fun JSONArrayToFloatArray(jsonArray: JSONArray): FloatArray {
    return FloatArray(jsonArray.length()) { jsonArray.getDouble(it).toFloat() }
  }

  public fun JSONObjectToPoseOrNull(jsonObject: JSONObject?): Pose? {
    if (jsonObject == null) {
      return null
    }

    // If "t" or "q" is absent or is not an array, optJSONArray gives null and the whole pose is
    // null; a present array of the wrong length throws instead.
    val position = JSONArrayToVector3OrNull(jsonObject.optJSONArray("t")) ?: return null
    val quaternion = JSONArrayToQuaternionOrNull(jsonObject.optJSONArray("q")) ?: return null

    return Pose(position, quaternion)
  }

  public fun convertToUUID(str: String): UUID {
    try {
      return UUID.fromString(str)
    } catch (_: IllegalArgumentException) {
      // Not a standard UUID string; fall back to the "mostSigBits, leastSigBits" form.
    }

    // Fallback form is two comma-separated longs, most significant first; for example, " 0x10, 5L
    // " gives mostSigBits 16 and leastSigBits 5.
    val split = str.trim().split(",")
    if (split.size != 2) {
      throw IllegalArgumentException(str + " is not a valid UUID")
    }
    var mostSigBits: Long? = null
    var leastSigBits: Long? = null
    for ((index, v) in split.withIndex()) {
      val term = v.trim()
      if (term.startsWith("0x")) {
        try {
          // Only the text after "0x" is read as hex.
          val long = term.substring(2).toLong(16)
          when (index) {
            0 -> mostSigBits = long
            1 -> leastSigBits = long
          }
        } catch (e: NumberFormatException) {
          // A NumberFormatException from either branch is rethrown wrapped in
          // IllegalArgumentException, so callers only need to handle one exception type.
          throw IllegalArgumentException(e)
        }
      } else {
        try {
          // A trailing "L" as in a Kotlin long literal is dropped, so "-5L" parses as -5.
          val long = term.removeSuffix("L").toLong()
          when (index) {
            0 -> mostSigBits = long
            1 -> leastSigBits = long
          }
        } catch (e: NumberFormatException) {
          throw IllegalArgumentException(e)
        }
      }
    }
    if (mostSigBits == null || leastSigBits == null) {
      throw IllegalArgumentException(str + " is not a valid UUID")
    }
    return UUID(mostSigBits, leastSigBits)
  }

  public fun JSONObjectToUUIDOrNull(value: String): UUID {
    // Returns convertToUUID's result directly, so an unparseable string throws rather than
    // yielding null.
    return convertToUUID(value)
  }

  public fun JSONObjectToURIOrNull(value: String): Uri {
    try {
      // Any exception from Uri.parse is rethrown as IllegalArgumentException.
      return Uri.parse(value)
    } catch (e: Exception) {
      throw IllegalArgumentException(e)
    }
  }

  /**
   * Expects an array of two-element arrays such as [["a",1],["b",2]], which with "String" and
   * "Int" gives {a=1, b=2}. An empty array gives an empty map, a later duplicate key overwrites
   * the earlier one, and a non-array element makes getJSONArray throw.
   */
  public fun JSONObjectToMapOrNull(
      jsonArray: JSONArray?,
      keyType: String,
      valueType: String,
  ): HashMap<Any, Any>? {
    if (jsonArray == null) {
      return null
    }

    val map = HashMap<Any, Any>()
    for (i in 0 until jsonArray.length()) {
      val pair = jsonArray.getJSONArray(i)
      val key = parseMapKey(pair, keyType)
      val value = parseMapValue(pair, valueType)
      map.put(key, value)
    }
    return map
  }

  public fun parseMapKey(map: JSONArray, type: String): Any {
    return parseMapKeyValue(map, type, index = 0)
  }

  public fun parseMapValue(map: JSONArray, type: String): Any {
    return parseMapKeyValue(map, type, index = 1)
  }

  public fun parseMapKeyValue(map: JSONArray, type: String, index: Int): Any {
    // Type names must match exactly and are case-sensitive. "Pose" expects an object with "t" and
    // "q", and its error fires when either is missing. An unknown type name throws
    // IllegalStateException.
    return when (type) {
      "String" -> map.getString(index)
      "Int" -> map.getInt(index)
      "Long" -> map.getLong(index)
      "Float" -> map.getDouble(index).toFloat()
      "Pose" -> JSONObjectToPoseOrNull(map.getJSONObject(index))
          ?: error("Could not parse Pose due to incorrect format")
      "Vector2" -> JSONArrayToVector2OrNull(map.getJSONArray(index))
          ?: error("Could not parse Vector2 due to incorrect format")
      "Vector3" -> JSONArrayToVector3OrNull(map.getJSONArray(index))
          ?: error("Could not parse Vector3 due to incorrect format")
      "Vector4" -> JSONArrayToVector4OrNull(map.getJSONArray(index))
          ?: error("Could not parse Vector4 due to incorrect format")
      else -> error("Could not parse Map due to incorrect Type")
    }
  }
}
