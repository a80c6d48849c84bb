/*
 * Wraps a listener id that is readable only within this module.
 */
package com.meta.spatial.toolkit

class MicrogestureListenerHandle(internal val id: Long)
