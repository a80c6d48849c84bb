/*
 * Holds the flag value that obtainMotionEvent sets on the sim platform.
 */
@file:JvmName("PanelInputListenerKt")

package com.meta.spatial.runtime

const val AMOTION_EVENT_FLAG_NO_FOCUS_CHANGE: Int = 0x40
