/*
 * Mutable per-controller record of the current hit state and its targeted scene object.
 */
package com.meta.spatial.vr

/**
 * InputStateMachine changes both fields in place, and uses handle 0 for new entries and on each
 * return to IDLE_UP.
 */
internal class InputInfo(var sceneObjectHandle: Long, var state: HitState)
