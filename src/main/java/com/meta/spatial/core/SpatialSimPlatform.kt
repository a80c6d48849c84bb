@file:JvmName("SpatialSimPlatformKt")

package com.meta.spatial.core

import android.os.Build

/**
 * True when the app runs on the Meta Spatial Simulator rather than on a headset: the simulator's
 * Android image names itself "spatialsim" in its build product, device or model.
 */
fun isSpatialSimPlatform(): Boolean =
    listOf(Build.PRODUCT, Build.DEVICE, Build.MODEL).any {
      it?.contains("spatialsim", ignoreCase = true) == true
    }
