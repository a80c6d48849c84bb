/*
 * Carries an event's name and data model, with mutable handled and throttle fields.
 */
package com.meta.spatial.core

open class EventArgs(
    val eventName: String,
    val dataModel: DataModel,
    var handled: Boolean = false,
    var throttleTime: Int? = null,
)
