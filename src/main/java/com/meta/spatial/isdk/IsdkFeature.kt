/*
 * Defines a deprecated SpatialFeature that holds a context, a spatial interface, a system manager
 * and a debug-tools flag; VRFeature now registers ISDK itself.
 */
package com.meta.spatial.isdk

import android.content.Context
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemManager

@Deprecated(
    "ISDK is now automatically registered by VRFeature; " +
        "IsdkFeature no longer needs manual registration.")
class IsdkFeature(
    val ctx: Context,
    val spatial: SpatialInterface,
    val systemManager: SystemManager,
    val enableDebugTools: Boolean = false,
) : SpatialFeature
