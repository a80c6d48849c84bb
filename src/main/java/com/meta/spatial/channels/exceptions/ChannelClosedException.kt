package com.meta.spatial.channels.exceptions

/**
 * Exception thrown when attempting to use a closed channel.
 */
class ChannelClosedException(message: String = "Channel is closed", cause: Throwable? = null) : 
    ChannelException(message, cause)
