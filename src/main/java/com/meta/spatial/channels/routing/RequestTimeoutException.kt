package com.meta.spatial.channels.routing

/**
 * Thrown when a request times out waiting for a response.
 */
class RequestTimeoutException(
    message: String,
    cause: Throwable? = null
) : RuntimeException(message, cause)
