/*
 * Holds fixed hit parameters that PanelClickSystem puts into every synthetic HitInfo and input
 * call, so all panels get identical values.
 */
@file:JvmName("PanelClickSystemKt")

package com.meta.spatial.toolkit

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3

const val distance: Float = 0.0f

val point: Vector3 = Vector3(0.0f, 0.0f, 0.0f)

const val srcId: Long = 2000

const val meshElementId: Int = 0

const val nodeId: Int = 0

const val changed: Int = 1

val textureCoordinate: Vector2 = Vector2(0.5f, 0.5f)

const val downTime: Long = 1000
