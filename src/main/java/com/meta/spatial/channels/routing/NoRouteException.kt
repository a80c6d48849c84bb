package com.meta.spatial.channels.routing

/**
 * Thrown when no route exists for the specified entity.
 */
class NoRouteException(message: String) : RuntimeException(message)
