package media.obscured.android.quest

import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.meta.spatial.SceneTestRunner
import com.meta.spatial.core.Entity
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.ControllerType
import com.meta.spatial.toolkit.PanelDimensions
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.TransformParent
import com.meta.spatial.core.Vector3
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import media.obscured.android.data.RemoteMedia
import media.obscured.android.testing.LanServer
import media.obscured.android.testing.ShadowGlobalLastUpdate
import media.obscured.android.testing.ShadowPanelSurface
import media.obscured.android.testing.ShadowSceneSwapchain
import media.obscured.android.testing.ShadowSpatialDataModel
import media.obscured.android.testing.ShadowSpatialDataModelCompanion
import media.obscured.android.testing.ShadowSpatialInterface
import media.obscured.android.testing.ShadowSpatialScene
import media.obscured.android.testing.TaskContainerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/**
 * The immersive activity on the SDK's native-runtime stand-in (see SpatialRuntimeStandIn.kt)
 * against the stand-in server, its frames run on the paused Choreographer one frame per clock step.
 */
@RunWith(SceneTestRunner::class)
@Config(
    application = QuestApplication::class,
    instrumentedPackages = ["com.meta.spatial"],
    shadows = [
        ShadowGlobalLastUpdate::class, ShadowSpatialDataModelCompanion::class, ShadowSpatialDataModel::class,
        ShadowSpatialInterface::class, ShadowSpatialScene::class, ShadowPanelSurface::class, ShadowSceneSwapchain::class,
    ],
)
class QuestSpatialSceneTest {
    @get:Rule val fresh: TestRule = QuestFreshData

    private lateinit var scene: ActivityController<QuestSpatialActivity>
    private val controller: QuestController get() = checkNotNull(questApp.activeSpatialController)

    @Before
    fun startScene() {
        registerSampleDecoders()
        ShadowChoreographer.setPaused(true)
        TaskContainerStandIn.install()
        scene = Robolectric.buildActivity(QuestSpatialActivity::class.java).setup()
    }

    @After
    fun destroyScene() {
        // VrActivityProcessGuard admits one VrActivity per process.
        scene.pause().stop().destroy()
        TaskContainerStandIn.uninstall()
    }

    /** Runs frames (each ticks the scene) until [done]. */
    private fun <T> frames(what: String, timeoutMs: Long = 60_000, done: () -> T?): T {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())
            done()?.let { return it }
            check(System.nanoTime() < deadline) { "Timed out waiting for $what: ${controller.state.value}" }
            Thread.sleep(2)
        }
    }

    private fun frames(count: Int) = repeat(count) { shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay()) }

    /** The activity's own entity (videoEntity, controlEntity, or a cached hand). */
    private fun entity(name: String): Entity? =
        QuestSpatialActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(scene.get()) as Entity?

    private fun setEntity(name: String, entity: Entity) =
        QuestSpatialActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.set(scene.get(), entity)

    /** Discovery and sign-in through the scene's controller, then the sample clip started and paused. */
    private fun playClip(): RemoteMedia {
        val server = frames("a discovered server") { controller.state.value.servers.firstOrNull { it.host == LanServer.address } }
        controller.chooseServer(server)
        frames("the password screen") { controller.state.value.screen.takeIf { it == QuestScreen.PASSWORD } }
        controller.signIn(LanServer.password)
        val clip = frames("the library") { controller.state.value.media.firstOrNull { it.mimeType == "video/mp4" } }
        controller.play(clip)
        frames("the clip playing") { controller.state.value.takeIf { it.playing } }
        controller.togglePlayPause()
        frames("the pause") { controller.state.value.takeIf { !it.playing } }
        return clip
    }

    @Test
    fun theControlPanelRunsThePanelAppEmbeddedOnTheScenesController() {
        val panel = frames("the control panel's activity") {
            TaskContainerStandIn.containers.firstNotNullOfOrNull { it.activity?.get() as? QuestPanelActivity }
        }
        // Embedded, the panel's UI runs on the scene's controller rather than one of its own.
        assertSame(controller, panel.controller)
    }

    @Test
    fun presentationIsCycledAppliedToTheVideoPanelAndSavedPerVideo() {
        val clip = playClip()
        val flatPanel = checkNotNull(entity("videoEntity"))
        controller.cyclePresentation()
        frames(2)
        val sbs = QuestPresentation(stereo = QuestStereoLayout.SIDE_BY_SIDE)
        assertEquals(sbs, controller.state.value.presentation)
        // The video panel is built anew for the side-by-side layout, and the controls follow it.
        val sbsPanel = checkNotNull(entity("videoEntity"))
        assertNotEquals(flatPanel.id, sbsPanel.id)
        assertEquals(sbsPanel, checkNotNull(entity("controlEntity")).getComponent<TransformParent>().entity)
        assertTrue(recorded("ProjectionApplied", "stereo" to "SIDE_BY_SIDE"))

        controller.savePresentation()

        // Each press moves one candidate on, also past one that can't be shown: a reversed eye order is
        // rolled back here (its clip is set on a later frame), so SBS-reversed keeps side-by-side.
        fun next(): QuestPresentation = controller.cyclePresentation().let { frames(2); controller.state.value.presentation }
        assertEquals(sbs, next())
        assertEquals("That 3D format could not be shown.", controller.state.value.message)
        val reached = List(7) { next() }
        assertEquals(QuestPresentation(stereo = QuestStereoLayout.TOP_BOTTOM), reached[4])
        assertEquals(QuestPresentation(QuestProjection.EQUIRECT_180), reached.last())
        controller.navigateBack()
        frames("the library") { controller.state.value.takeIf { it.screen == QuestScreen.LIBRARY && it.activePlayback == null && !it.busy } }
        controller.play(clip)
        frames("the clip again") { controller.state.value.takeIf { it.activePlayback != null } }
        assertEquals(sbs, controller.state.value.presentation)
    }

    @Test
    fun theScreenIsResizedByItsHandlesResetAndCarriesTheControls() {
        playClip()
        val video = checkNotNull(entity("videoEntity"))
        val controls = checkNotNull(entity("controlEntity"))
        assertEquals(video, controls.getComponent<TransformParent>().entity)
        val base = video.getComponent<PanelDimensions>().dimensions
        val drop = controls.getComponent<Transform>().transform.t.y

        // The handles leave a new Scale on the panel; the next ticks report the size and move the controls to its new edge.
        video.setComponent(Scale(Vector3(2f)))
        frames("the resized screen") { controller.state.value.takeIf { it.screenLongEdgeMeters == maxOf(base.x, base.y) * 2f } }
        assertNotEquals(drop, controls.getComponent<Transform>().transform.t.y)

        controller.resetScreenSize()
        frames(2)
        assertEquals(QUEST_RESET_SCREEN_EDGE_METERS, controller.state.value.screenLongEdgeMeters)
        val reset = video.getComponent<Scale>().scale.x * maxOf(base.x, base.y)
        assertEquals(QUEST_RESET_SCREEN_EDGE_METERS, reset, 1e-4f)
    }

    @Test
    fun controllerButtonsAndSticksDriveThePlayer() {
        playClip()
        // The SDK's input writes each hand's Controller. The activity finds the local player's hands
        // once (the stand-in has no avatar bodies for its query, and Entity.isLocal is native) and
        // keeps them, so the test hands it them as that lookup would.
        val left = Entity.create(listOf(Controller(isActive = true, type = ControllerType.CONTROLLER)))
        val right = Entity.create(listOf(Controller(isActive = true, type = ControllerType.CONTROLLER)))
        setEntity("leftHandEntity", left)
        setEntity("rightHandEntity", right)
        fun press(hand: Entity, bits: Int) {
            hand.setComponent(Controller(bits, bits, true, ControllerType.CONTROLLER))
            frames(1)
            hand.setComponent(Controller(0, bits, true, ControllerType.CONTROLLER))
            frames(1)
        }

        press(right, ButtonBits.ButtonA)
        frames("A playing") { controller.state.value.takeIf { it.playing } }
        press(right, ButtonBits.ButtonA)
        frames("A pausing") { controller.state.value.takeIf { !it.playing } }

        // The 1.5 s clip: -10 s lands on its start, +10 s on its end.
        press(right, ButtonBits.ButtonThumbRL)
        assertEquals(0L, controller.state.value.positionMs)
        press(right, ButtonBits.ButtonThumbRR)
        // The player, drawing into the video panel, reports its end within a frame of the duration.
        assertEquals(controller.state.value.durationMs.toFloat(), controller.state.value.positionMs.toFloat(), 50f)

        assertTrue(controller.state.value.controlsVisible)
        press(right, ButtonBits.ButtonB)
        assertFalse(controller.state.value.controlsVisible)
        frames(12) // past B's 180 ms debounce
        press(right, ButtonBits.ButtonB)
        assertTrue(controller.state.value.controlsVisible)

        checkNotNull(entity("videoEntity")).setComponent(Scale(Vector3(2f)))
        frames(2)
        press(left, ButtonBits.ButtonX)
        assertEquals(QUEST_RESET_SCREEN_EDGE_METERS, controller.state.value.screenLongEdgeMeters)
        // The same reset comes as a key event, which the activity's key handling receives.
        checkNotNull(entity("videoEntity")).setComponent(Scale(Vector3(2f)))
        frames(2)
        assertNotEquals(QUEST_RESET_SCREEN_EDGE_METERS, controller.state.value.screenLongEdgeMeters)
        assertTrue(scene.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X)))
        assertEquals(QUEST_RESET_SCREEN_EDGE_METERS, controller.state.value.screenLongEdgeMeters)

        press(left, ButtonBits.ButtonY)
        frames("Y back to the library") { controller.state.value.screen.takeIf { it == QuestScreen.LIBRARY } }

        // The joystick scrolls the list on screen.
        val scrolls = mutableListOf<Float>()
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { controller.scrollEvents.collect { scrolls += it } }
        val now = SystemClock.uptimeMillis()
        val stick = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0f, .5f, 0).apply { source = InputDevice.SOURCE_JOYSTICK }
        assertTrue(scene.get().dispatchGenericMotionEvent(stick))
        collector.cancel()
        assertEquals(listOf(55f), scrolls)
    }
}
