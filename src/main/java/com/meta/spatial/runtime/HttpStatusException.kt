package com.meta.spatial.runtime

import java.io.IOException

/**
 * Thrown when an HTTP request returns an error status code.
 *
 * Carries the status code in [statusCode].
 */
class HttpStatusException(val statusCode: Int, message: String) :
    IOException("HTTP $statusCode: $message")
