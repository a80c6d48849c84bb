package com.meta.spatial

import android.os.Looper
import com.meta.spatial.compose.ComposeFeature
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.toolkit.ActivityPanelRegistration
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.DpDisplayOptions
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.PanelDimensions
import com.meta.spatial.toolkit.PanelRegistration
import com.meta.spatial.toolkit.PanelStyleOptions
import com.meta.spatial.toolkit.QuadShapeOptions
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.TransformParent
import com.meta.spatial.toolkit.UIPanelSettings
import com.meta.spatial.toolkit.Visible
import com.meta.spatial.vr.LocomotionControls
import com.meta.spatial.vr.VRFeature
import media.obscured.android.R
import media.obscured.android.testing.ShadowGlobalLastUpdate
import media.obscured.android.testing.ShadowPanelSurface
import media.obscured.android.testing.ShadowSceneSwapchain
import media.obscured.android.testing.ShadowSpatialDataModel
import media.obscured.android.testing.ShadowSpatialDataModelCompanion
import media.obscured.android.testing.ShadowSpatialInterface
import media.obscured.android.testing.ShadowSpatialScene
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.shadows.ShadowChoreographer

/**
 * Robolectric's runner leaving com.meta.spatial.core.Entity uninstrumented: Robolectric cannot split
 * a constructor that may throw before it delegates (Entity(id: Long) and Entity(id: Int) check
 * EntityContext's data model first), and the instrumented class fails verification. The system
 * property org.robolectric.classesToNotInstrumentRegex=com\.meta\.spatial\.core\.Entity does the
 * same for plain RobolectricTestRunner.
 */
class SceneTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotInstrumentClass("com.meta.spatial.core.Entity").build()
}

/** S1's scene: an AppSystemActivity starts on the native-runtime stand-in and runs its frames. */
@RunWith(SceneTestRunner::class)
@Config(
    instrumentedPackages = ["com.meta.spatial"],
    shadows = [
        ShadowGlobalLastUpdate::class, ShadowSpatialDataModelCompanion::class, ShadowSpatialDataModel::class,
        ShadowSpatialInterface::class, ShadowSpatialScene::class, ShadowPanelSurface::class, ShadowSceneSwapchain::class,
    ],
)
class SceneStartTest {
    /** Registers its features and panel and builds its anchor and panel as the headset's activity does. */
    class SceneActivity : AppSystemActivity() {
        var ticks = 0
        lateinit var panel: Entity

        override fun registerFeatures(): List<SpatialFeature> =
            listOf(VRFeature(ctx = this, locomotionSystemControlsChoice = LocomotionControls.Left), ComposeFeature())

        override fun registerPanels(): List<PanelRegistration> = listOf(
            ActivityPanelRegistration(
                R.id.quest_control_panel,
                classIdCreator = { SceneActivity::class.java },
                settingsCreator = {
                    UIPanelSettings(
                        shape = QuadShapeOptions(width = 2.4f, height = 1.5f),
                        display = DpDisplayOptions(width = 1440f, height = 900f),
                        style = PanelStyleOptions(R.style.Theme_ObscuredMedia_Spatial),
                    )
                },
            ),
        )

        override fun onSceneReady() {
            super.onSceneReady()
            val viewer = scene.getViewerPose().removePitchAndRoll()
            val anchor = Entity.create(listOf(Transform(Pose(viewer.q * Vector3(0f, 0f, -2.6f) + viewer.t, Quaternion(0f, 180f, 0f)))))
            panel = Entity.create(
                listOf(
                    Panel(R.id.quest_control_panel),
                    TransformParent(anchor),
                    PanelDimensions(Vector2(2.4f, 1.5f)),
                    Scale(Vector3(1f)),
                    Transform(Pose()),
                    Visible(true),
                ),
            )
        }

        override fun onSceneTick() {
            super.onSceneTick()
            // The headset's activity resizes by a new Scale and toggles through the read component.
            if (ticks++ == 1) {
                panel.setComponent(Scale(Vector3(1.5f)))
                panel.setComponent(panel.getComponent<Visible>().apply { isVisible = false })
            }
        }
    }

    @Test
    fun sceneStartsAndTicks() {
        // Unpaused, Robolectric's Choreographer runs each frame at once, and the scene's frame loop
        // re-arms every frame, so the main looper would never go idle.
        ShadowChoreographer.setPaused(true)
        val controller = Robolectric.buildActivity(SceneActivity::class.java)
        try {
            val activity = controller.setup().get()
            // A paused Choreographer delivers the next vsync once the clock has passed it, one
            // frame per clock advance, so the clock is advanced a frame at a time.
            repeat(6) { shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay()) }

            assertTrue("ticks: ${activity.ticks}", activity.ticks >= 5)
            val panel = activity.panel
            val anchor = panel.getComponent<TransformParent>().entity
            assertTrue(anchor.id != panel.id)
            assertEquals(Vector3(0f, 1.6f, -2.6f), anchor.getComponent<Transform>().transform.t)
            assertEquals(R.id.quest_control_panel, panel.getComponent<Panel>().panelRegistrationId)
            assertEquals(Vector2(2.4f, 1.5f), panel.getComponent<PanelDimensions>().dimensions)
            assertEquals(Vector3(1.5f), panel.getComponent<Scale>().scale)
            assertFalse(panel.getComponent<Visible>().isVisible)
            // The SDK's PanelCreationSystem found the new panel by its query and built it.
            val panelObject = activity.systemManager.findSystem<SceneObjectSystem>().getSceneObject(panel)
            assertTrue(checkNotNull(panelObject).get() is PanelSceneObject)
        } finally {
            // VrActivityProcessGuard admits one VrActivity per process.
            controller.pause().stop().destroy()
        }
    }
}
