package com.meta.spatial.channels.exceptions

/**
 * Exception thrown when the broker connection fails.
 */
class BrokerConnectionException(message: String, cause: Throwable? = null) : ChannelException(message, cause)
