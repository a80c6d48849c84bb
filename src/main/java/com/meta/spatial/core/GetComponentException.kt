package com.meta.spatial.core

/**
 * Exception thrown by safe component getter functions when expected conditions are not met.
 *
 * @param message Error message describing what went wrong
 * @param attributeId Optional attribute ID where the error occurred
 * @param entityId Optional entity ID where the error occurred
 * @param cause Optional underlying cause
 */
@DoNotStrip
class GetComponentException(
    message: String,
    val attributeId: Int? = null,
    val entityId: Long? = null,
    cause: Throwable? = null,
) : RuntimeException(message, cause) {

  /**
   * Leaves out attributeId, entityId and the cause's stack, keeping only its message.
   */
  override fun toString(): String {
    val sb = StringBuilder()
    // The cause is copied to a local so the smart cast to non-null holds.
    sb.append("GetComponentException: $message")
    val cause = this.cause
    if (cause != null) {
      sb.append("\n  Caused by: ${cause.message}")
    }
    return sb.toString()
  }
}
