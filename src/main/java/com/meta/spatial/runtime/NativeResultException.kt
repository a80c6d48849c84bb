/*
 * Wraps a native error code in an exception that prints the matching NativeResult name when known,
 * else the number.
 */
package com.meta.spatial.runtime

public class NativeResultException(public val errorCode: Int) : Exception() {
  override fun toString(): String = "NativeResultException: ${errorCodeMap[errorCode] ?: errorCode}"
}

public val errorCodeMap: Map<Int, NativeResult> = NativeResult.values().associateBy { it.errorCode }
