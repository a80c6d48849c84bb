package com.meta.spatial.channels.exceptions

/**
 * Exception thrown when a channel cannot be resolved (e.g., not found, type mismatch, process died).
 */
class ChannelResolutionException(message: String, cause: Throwable? = null) : 
    ChannelException(message, cause) {
    /**
     * The factories keep messages uniform. For example, notFound("abc") gives "Channel not found:
     * abc".
     */
    companion object {
        fun notFound(channelId: String) = 
            ChannelResolutionException("Channel not found: $channelId")
        
        fun typeMismatch(expected: String, actual: String) = 
            ChannelResolutionException("Type mismatch: expected $expected, got $actual")
        
        fun processDied(channelId: String) = 
            ChannelResolutionException("Remote process died for channel: $channelId")
    }
}
