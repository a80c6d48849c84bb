// Stand-in for the spatial SDK's native runtime under Robolectric, not a rebuild of it: the
// device's frame timing, the data model's tick, panel surfaces and the viewer's head pose. Every
// other native method keeps Robolectric's default (a no-op returning 0/false/null).
//
// Configuration for a test or start that runs an AppSystemActivity (VrActivity):
// - @Config(instrumentedPackages = ["com.meta.spatial"], shadows = [ShadowGlobalLastUpdate::class,
//   ShadowSpatialDataModelCompanion::class, ShadowSpatialDataModel::class,
//   ShadowSpatialInterface::class, ShadowSpatialScene::class, ShadowPanelSurface::class,
//   ShadowSceneSwapchain::class]).
//   Instrumenting com.meta.spatial is what turns the SDK's `external fun`s into default-returning
//   methods and System.loadLibrary into a no-op; without it the first native call throws
//   UnsatisfiedLinkError.
// - TaskContainerStandIn.install() before the activity starts, for its activity panels to run,
//   and uninstall() at the end (see TaskContainerStandIn.kt).
// - com.meta.spatial.core.Entity left uninstrumented (system property
//   org.robolectric.classesToNotInstrumentRegex=com\.meta\.spatial\.core\.Entity, or a runner
//   whose createClassLoaderConfig calls doNotInstrumentClass): Robolectric cannot split a
//   constructor that may throw before it delegates (Entity(id: Long), Entity(id: Int)), and the
//   instrumented class fails verification.
// - The activity destroyed at the end (pause().stop().destroy()): VrActivityProcessGuard admits one
//   VrActivity per process, and SDK statics outlive a test in Robolectric's sandbox.
//
// Frames: VrActivity.onResume starts its FramePhaseController, which posts a
// Choreographer.FrameCallback; each frame ticks the scene (onSceneTick; for an AppSystemActivity,
// systemManager.execute()), commits, and posts the next frame. Phase locking needs the MHE graphics
// runtime, which the stand-in is not, so frames stay on the Choreographer and tick once a 90 Hz
// period (Scene's rate until one is requested) has passed. Robolectric's Choreographer is unpaused
// by default: each vsync advances the clock and runs at once, so this ever re-arming loop would
// never let the main looper go idle (setup() hangs). Call ShadowChoreographer.setPaused(true)
// before starting the activity; a vsync is then delivered once the clock passes it, one frame per
// clock advance, so N frames are N steps of
// shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay()) (15 ms each).
package media.obscured.android.testing

import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.view.Surface
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/** The device the stand-in runtime reports. */
object SpatialDeviceStandIn {
    /** The stand-in display's refresh period: 90 Hz. */
    const val DISPLAY_PERIOD_NS = 1_000_000_000L / 90

    /** The viewer standing at the origin, head 1.6 m above the floor, looking down -z. */
    val STANDING_VIEWER: Pose get() = Pose(Vector3(0f, 1.6f, 0f))

    /** The viewer's head pose; tests may move it. */
    var viewerPose: Pose = STANDING_VIEWER
}

/** Frame timing: the next display slot of the stand-in display, on Robolectric's clock. */
@Implements(className = "com.meta.spatial.core.SpatialInterface", isInAndroidSdk = false)
class ShadowSpatialInterface {
    @Implementation
    fun nativeGetFrameTiming(appPtr: Long): LongArray {
        val period = SpatialDeviceStandIn.DISPLAY_PERIOD_NS
        val predictedDisplayTime = (SystemClock.elapsedRealtimeNanos() / period + 1) * period
        return longArrayOf(predictedDisplayTime, predictedDisplayTime + period)
    }

    @Implementation fun nativeTickDataModel(appPtr: Long, dmPtr: Long) = ShadowSpatialDataModel.tick(dmPtr)
}

/** A panel's image reader surface, for the panel's display (an activity's task container) to draw into. */
@Implements(className = "com.meta.spatial.runtime.PanelSurface", isInAndroidSdk = false)
class ShadowPanelSurface {
    @Implementation fun nativeImageReaderGetSurface(surfaceHandle: Long): Surface = Surface(SurfaceTexture(false))
}

/** A swapchain's surface (a video panel's, which the player draws into), one for each swapchain. */
@Implements(className = "com.meta.spatial.runtime.SceneSwapchain", isInAndroidSdk = false)
class ShadowSceneSwapchain {
    private val surface by lazy { Surface(SurfaceTexture(false)) }

    @Implementation fun nativeGetSurface(handle: Long): Surface = surface
}

/** The viewer pose. */
@Implements(className = "com.meta.spatial.runtime.Scene", isInAndroidSdk = false)
class ShadowSpatialScene {
    @Implementation fun nativeGetViewerPose(nativeInstance: Long): Pose = SpatialDeviceStandIn.viewerPose.copy()

    companion object {
        @JvmStatic @Resetter fun resetStandIn() {
            SpatialDeviceStandIn.viewerPose = SpatialDeviceStandIn.STANDING_VIEWER
        }
    }
}
