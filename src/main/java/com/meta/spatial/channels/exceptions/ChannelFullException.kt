package com.meta.spatial.channels.exceptions

/**
 * Exception thrown when attempting to send to a full channel.
 */
class ChannelFullException(message: String = "Channel buffer is full", cause: Throwable? = null) : 
    ChannelException(message, cause)
