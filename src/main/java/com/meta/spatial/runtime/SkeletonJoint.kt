/*
 * Immutable value pairing a joint's index and its parent joint's index with that joint's pose.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.Pose
import com.meta.spatial.core.SpatialSDKExperimentalAPI

@DoNotStrip
@SpatialSDKExperimentalAPI
public data class SkeletonJoint(val jointIndex: Int, val parentJointIndex: Int, val pose: Pose)
