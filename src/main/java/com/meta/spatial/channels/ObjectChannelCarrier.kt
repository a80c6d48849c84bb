package com.meta.spatial.channels

/**
 * Indicates that an event object carries a response channel for request-response patterns.
 * 
 * Events that implement this interface provide a communication channel
 * for sending a response back to the event emitter.
 * 
 * @param T The type of response that this event expects
 */
interface ObjectChannelCarrier<T> {
    /**
     * The reference to the response channel for this event.
     * Subscribers can use this to send a response back to the emitter.
     */
    val responseChannel: ObjectChannelRef<T>?
}
