/*
 * Snapshot of an activity's process, task and intent flags, shown in guard errors.
 */
package com.meta.spatial.runtime

public data class VrActivityProcessContext(
    val pid: Int,
    val activity: String,
    val taskId: Int,
    val isTaskRoot: Boolean,
    val intentFlagsHex: String
)
