package media.obscured.android.quest

import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3

/**
 * Places an anchor [distanceMeters] in front of the viewer on the horizontal plane,
 * keeping the viewer's yaw.
 */
fun anchorPlacement(viewer: Pose, distanceMeters: Float): Pose {
    // Removing pitch and roll keeps forward level, so the anchor sits at the viewer's height.
    val pose = viewer.removePitchAndRoll()
    val t = pose.t
    val forward = pose.forward()
    val offset = Vector3(forward.x * distanceMeters, forward.y * distanceMeters, forward.z * distanceMeters)
    // Example: viewer at (0, 1.6, 0), forward (0, 0, 1), 2 m gives (0, 1.6, 2).
    val position = Vector3(t.x + offset.x, t.y + offset.y, t.z + offset.z)
    return Pose(position, pose.q)
}
