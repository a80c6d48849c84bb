/*
 * Thrown by VrActivityProcessGuard when another activity already holds it.
 */
package com.meta.spatial.runtime

public class VrActivityDuplicateException(message: String) : IllegalStateException(message)
