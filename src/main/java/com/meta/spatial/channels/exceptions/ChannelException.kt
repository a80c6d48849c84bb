package com.meta.spatial.channels.exceptions

/**
 * Base exception for all channel-related errors.
 */
open class ChannelException(message: String, cause: Throwable? = null) : Exception(message, cause)
