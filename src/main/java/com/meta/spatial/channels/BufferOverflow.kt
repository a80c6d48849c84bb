package com.meta.spatial.channels

/**
 * Strategy when sending to a full channel buffer.
 */
enum class BufferOverflow {
    /** Throw when buffer is full. */
    THROW,

    /** Suspend the sender until space is available (backpressure). */
    SUSPEND,

    /** Remove the oldest message to make room for new ones (ring buffer). */
    DROP_OLDEST,

    /** Drop the new message if buffer is full. */
    DROP_LATEST,
}
