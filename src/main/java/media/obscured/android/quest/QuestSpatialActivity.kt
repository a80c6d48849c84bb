/*
 * Hosts the spatial scene: an anchor entity that carries a control panel and a video surface
 * panel, driven by QuestController through the callbacks passed to its constructor. Those
 * callbacks change this activity's fields and entity components, then call layoutSpatialChildren,
 * which places and scales the controls relative to the video. onSceneTick polls the tracked
 * controllers for buttons and thumbstick seeks, and it watches grip resizes so it can report the
 * final size back to the controller. onCreate registers the controller with the application and
 * starts crash-evidence snapshots and a network callback, onSceneReady builds the entities, and
 * onSpatialShutdown undoes this setup. The startup stages are wrapped in startupStage so that
 * progress and failures are recorded.
 */
package media.obscured.android.quest

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.meta.spatial.compose.ComposeFeature
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.isdk.IsdkGrabbable
import com.meta.spatial.isdk.IsdkPanelResize
import com.meta.spatial.isdk.ResizeCornerState
import com.meta.spatial.isdk.ResizeMode
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.ReferenceSpace
import com.meta.spatial.runtime.SessionState
import com.meta.spatial.runtime.StereoMode
import com.meta.spatial.toolkit.ActivityPanelRegistration
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.AvatarBody
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.ControllerType
import com.meta.spatial.toolkit.DpDisplayOptions
import com.meta.spatial.toolkit.Equirect180ShapeOptions
import com.meta.spatial.toolkit.Equirect360ShapeOptions
import com.meta.spatial.toolkit.MediaPanelRenderOptions
import com.meta.spatial.toolkit.MediaPanelSettings
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.PanelDimensions
import com.meta.spatial.toolkit.PanelRegistration
import com.meta.spatial.toolkit.PanelStyleOptions
import com.meta.spatial.toolkit.PixelDisplayOptions
import com.meta.spatial.toolkit.QuadShapeOptions
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.TransformParent
import com.meta.spatial.toolkit.UIPanelSettings
import com.meta.spatial.toolkit.VideoSurfacePanelRegistration
import com.meta.spatial.toolkit.Visible
import com.meta.spatial.toolkit.isScaleHierarchyApplied
import com.meta.spatial.vr.LocomotionControls
import com.meta.spatial.vr.VRFeature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import media.obscured.android.R

class QuestSpatialActivity : AppSystemActivity() {
    /**
     * Casts the application to QuestApplication; any other application class makes this throw
     * ClassCastException.
     */
    private val questApplication: QuestApplication
        get() = application as QuestApplication

    private val startupEvidence: QuestStartupEvidence
        get() = questApplication.startupEvidence

    /**
     * Built on first access, which is onCreate. The arguments are positional: this activity,
     * diagnostics, a getter for the current video size, then callbacks for video visibility,
     * passthrough, applying a size, rebuilding for an aspect ratio, controls visibility,
     * presentation changes (returns success), a flag, the control content height, and the previous
     * crash export.
     */
    private val controller: QuestController by lazy {
        QuestController(
            this,
            questApplication.questDiagnostics,
            ::currentVideoDimensions,
            { visible ->
                if (visible) {
                    // Remember the library panel scale so it can be restored when playback ends.
                    libraryScale = controlEntity?.getComponent<Scale>()?.scale?.x ?: libraryScale
                }
                // The flag is stored before any layout call, because layoutSpatialChildren and
                // updateResizeHandles both branch on it.
                videoVisible = visible
                videoEntity?.setComponent(Visible(visible))
                // The control panel shows whenever the library is visible; over the video it shows
                // only while controls are toggled on.
                controlEntity?.setComponent(Visible(!visible || controlsVisible))
                // During flat playback the controls become children of the video, so they move and
                // scale with it; immersive playback and the library parent them to the anchor.
                // This expects onSceneReady to have created the anchor.
                controlEntity?.setComponent(
                    TransformParent(if (visible && !presentation.isImmersive) videoEntity ?: anchorEntity!! else anchorEntity!!),
                )
                // Leaving playback restores the library scale saved above, turns passthrough back
                // on, resets the video to its parent's origin and moves the anchor in front of the
                // viewer.
                if (!visible) {
                    controlEntity?.setComponent(Scale(Vector3(libraryScale)))
                    runCatching { scene.enablePassthrough(true) }
                    videoEntity?.setComponent(Transform(Pose()))
                    placeAnchorInFrontOfViewer("playback_exit")
                }
                // Layout runs before the handles are updated, and both run for showing and hiding.
                layoutSpatialChildren()
                updateResizeHandles()
            },
            { enabled ->
                runCatching { scene.enablePassthrough(!enabled) }
            },
            { dimensions ->
                applyVideoDimensions(dimensions)
            },
            { aspectRatio ->
                rebuildVideoPanelForAspect(aspectRatio)
            },
            { visible ->
                controlsVisible = visible
                // Same visibility rule as the video callback, evaluated with the stored
                // videoVisible.
                controlEntity?.setComponent(Visible(!videoVisible || visible))
                layoutSpatialChildren()
                updateResizeHandles()
            },
            { next, aspectRatio ->
                applyPresentation(next, aspectRatio)
            },
            true,
            { height ->
                controlContentHeightDp = height
                // The new height feeds the control drop and height scale in layoutSpatialChildren.
                layoutSpatialChildren()
            },
            { questApplication.crashEvidence.previousExport() },
        )
    }

    /**
     * Shared parent of both panels. It stays null until onSceneReady, and most spatial methods
     * return early while it is null.
     */
    private var anchorEntity: Entity? = null
    private var videoEntity: Entity? = null
    private var controlEntity: Entity? = null
    /**
     * Cached hand entities of the local player's avatar. A null value makes the next tick run the
     * avatar query again.
     */
    private var leftHandEntity: Entity? = null
    private var rightHandEntity: Entity? = null
    private var videoVisible = false
    /**
     * Latched true while a resize corner is held, so that the tick after release still runs one
     * final pass that reports the size.
     */
    private var gripResizeActive = false
    /**
     * World size in meters that was last applied or observed; the tick treats a difference above
     * 0.01 m as a change.
     */
    private var lastAppliedVideoDimensions: QuestScreenDimensions? = null
    /**
     * Control panel x scale saved when playback starts and restored as a uniform scale when
     * playback ends.
     */
    private var libraryScale = 1f
    private var presentation = QuestPresentation.TWO_D
    private var controlsVisible = true
    /**
     * Placeholder height in dp until the controller reports the real control content height.
     */
    private var controlContentHeightDp = 558f
    /**
     * Long.MIN_VALUE means "never logged", so the first geometry log always goes out.
     */
    private var lastGeometryLogAt = Long.MIN_VALUE
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the work runs on the IO
     * dispatcher, off the main thread.
     */
    private val evidenceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var evidenceJob: Job? = null
    // Turns right-thumbstick left/right input into discrete seek steps.
    private val rightThumbSeekGate = QuestThumbstickSeekGate()
    // Aspect ratio the video panel was last built for.
    private var videoPanelAspectRatio = 1.7777778f
    private val connectivity by lazy { getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    /**
     * Set by onRecenter and consumed by the next onSceneTick.
     */
    private var recenterPending = false
    /**
     * Set by the panel-created callback when the eye-swap clip is applied; applyPresentation
     * clears it before a rebuild and checks it afterwards.
     */
    private var reverseClipApplied = false
    /**
     * Only loss is watched. The controller hears about it only when the active network, if there
     * is one, has neither Wi-Fi nor Ethernet transport.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            if (!hasLocalNetwork()) {
                controller.onNetworkUnavailable()
            }
        }
    }

    /**
     * Registers VR support with left-controller locomotion and Compose panel support, inside a
     * recorded startup stage.
     */
    override fun registerFeatures(): List<SpatialFeature> {
        return startupStage(
            started = "feature_registration_started",
            completed = "features_registered",
        ) {
            listOf(
                VRFeature(ctx = this, locomotionSystemControlsChoice = LocomotionControls.Left),
                ComposeFeature(),
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        startupStage(
            started = "activity_create_started",
            completed = "activity_created",
        ) {
            // Inside the stage, so a failure in the base onCreate is captured before it
            // propagates.
            super.onCreate(savedInstanceState)
        }
        // This first access creates the lazy controller.
        questApplication.activeSpatialController = controller
        questApplication.crashContextProvider = ::crashContext
        // Periodically persist crash evidence while the activity is alive.
        evidenceJob = evidenceScope.launch {
            while (isActive) {
                runCatching {
                    questApplication.crashEvidence.snapshot(
                        context = crashContext(),
                        events = questApplication.questDiagnostics.events.value,
                    )
                }
                delay(2_000)
            }
        }
        // A failure to register the network callback is ignored, and start still runs.
        runCatching {
            connectivity.registerDefaultNetworkCallback(networkCallback)
        }
        controller.start()
    }

    override fun onSceneReady() {
        startupStage(
            started = "scene_setup_started",
            completed = "scene_ready",
        ) {
            super.onSceneReady()
            // LOCAL_FLOOR places the origin at floor height, so poses below are floor-relative.
            scene.setReferenceSpace(ReferenceSpace.LOCAL_FLOOR)
            scene.setLightingEnvironment(
                Vector3(1.2f),
                Vector3(0f),
                Vector3(0f, -1f, 0f),
            )
            // Passthrough starts on for the library; the visibility callback restores it when
            // playback ends.
            scene.enablePassthrough(true)

            // Both panels are parented to one anchor so they move together.
            val anchor = Entity.create(listOf(Transform(Pose())))
            anchorEntity = anchor

            // The control panel is 2.4 by 1.5 m with resize limits of 1.6 by 1 to 3.6 by 2.25 m,
            // all at the same 1.6 ratio. It starts grabbable and resizable.
            val control = Entity.create(
                listOf(
                    Panel(R.id.quest_control_panel),
                    TransformParent(anchor),
                    PanelDimensions(Vector2(2.4f, 1.5f)),
                    Scale(Vector3(1f)),
                    IsdkGrabbable(enabled = true),
                    IsdkPanelResize(
                        true,
                        ResizeMode.Simple,
                        Vector2(1.6f, 1f),
                        Vector2(3.6f, 2.25f),
                        true,
                    ),
                    Transform(Pose()),
                    Visible(!videoVisible || controlsVisible),
                ),
            )
            controlEntity = control

            // The aspect ratio is read from controller state before any video dimensions are
            // derived from it.
            videoPanelAspectRatio = controller.state.value.videoDisplayAspectRatio
            val longEdge = controller.state.value.screenLongEdgeMeters
            val initialDimensions = questScreenDimensions(
                aspectRatio = videoPanelAspectRatio,
                longEdgeMeters = longEdge,
            )
            // The panel's own dimensions are always those of a 3.2 m long edge, and the user's
            // size is expressed through Scale.
            val baseDimensions = questScreenDimensions(
                aspectRatio = videoPanelAspectRatio,
                longEdgeMeters = 3.2f,
            )
            // Scale is the ratio of the requested width to the base width; for example, 4.8 m over
            // 3.2 m gives 1.5.
            val initialScale = initialDimensions.width / baseDimensions.width
            // Resize limits use long edges of 1.6 and 12.8 m, that is 0.5 and 4 times the 3.2 m
            // base.
            val videoResizeMin = questScreenDimensions(
                aspectRatio = videoPanelAspectRatio,
                longEdgeMeters = 1.6f,
            )
            val videoResizeMax = questScreenDimensions(
                aspectRatio = videoPanelAspectRatio,
                longEdgeMeters = 12.8f,
            )
            // The video starts hidden with resize disabled; updateResizeHandles enables resizing
            // once playback shows it.
            videoEntity = Entity.create(
                listOf(
                    Panel(R.id.quest_video_panel),
                    TransformParent(anchor),
                    PanelDimensions(Vector2(baseDimensions.width, baseDimensions.height)),
                    Scale(Vector3(initialScale)),
                    IsdkGrabbable(enabled = true),
                    IsdkPanelResize(
                        false,
                        ResizeMode.Simple,
                        Vector2(videoResizeMin.width, videoResizeMin.height),
                        Vector2(videoResizeMax.width, videoResizeMax.height),
                        true,
                    ),
                    Transform(Pose()),
                    Visible(false),
                ),
            )
            // Seeds change detection, so the first tick compares against this size instead of
            // treating the panel as resized.
            lastAppliedVideoDimensions = initialDimensions
            // Runs after both entities exist, so the layout inside it can find the control entity.
            placeAnchorAtLaunch()
        }
    }

    /**
     * Both registrations go into a recorded startup stage. The control panel is a UI activity
     * panel, and the video panel is a surface panel whose settings, surface and created callbacks
     * are supplied below.
     */
    override fun registerPanels(): List<PanelRegistration> =
        startupStage(
            started = "panel_registration_started",
            completed = "panels_registered",
        ) {
            // The control panel's 1440 by 900 dp on a 2.4 by 1.5 m quad gives 600 dp per meter on
            // both axes.
            listOf(
                ActivityPanelRegistration(
                    R.id.quest_control_panel,
                    classIdCreator = { QuestPanelActivity::class.java },
                    settingsCreator = {
                        UIPanelSettings(
                            shape = QuadShapeOptions(
                                width = 2.4f,
                                height = 1.5f,
                            ),
                            display = DpDisplayOptions(
                                width = 1440f,
                                height = 900f,
                            ),
                            style = PanelStyleOptions(R.style.Theme_ObscuredMedia_Spatial),
                        )
                    },
                ),
                VideoSurfacePanelRegistration(
                    R.id.quest_video_panel,
                    { _, surface ->
                        controller.attachSurface(surface)
                    },
                    {
                        // Settings are built when the panel is created, so they use the current
                        // aspect ratio and presentation.
                        val dimensions = questScreenDimensions(
                            aspectRatio = videoPanelAspectRatio,
                            longEdgeMeters = 3.2f,
                        )
                        val textureSize = questVideoTextureSize(videoPanelAspectRatio)
                        Log.i(
                            "ObscuredAspect",
                            "panelSettings aspect=$videoPanelAspectRatio shape=${dimensions.width}x${dimensions.height} texture=${textureSize.width}x${textureSize.height}",
                        )
                        // Flat presentation uses a quad at the base size, and both equirect
                        // projections use a 50 m radius.
                        MediaPanelSettings(
                            shape = when (presentation.projection) {
                                QuestProjection.FLAT ->
                                    QuadShapeOptions(width = dimensions.width, height = dimensions.height)
                                QuestProjection.EQUIRECT_180 ->
                                    Equirect180ShapeOptions(radius = 50f)
                                QuestProjection.EQUIRECT_360 ->
                                    Equirect360ShapeOptions(radius = 50f)
                            },
                            display = PixelDisplayOptions(
                                width = textureSize.width,
                                height = textureSize.height,
                            ),
                            // The SDK keeps MediaPanelRenderOptions' constructor internal; its default
                            // (from MediaPanelSettings) is copied with the stereo mode and z-index.
                            rendering = MediaPanelSettings(QuadShapeOptions(), PixelDisplayOptions(1, 1)).rendering.copy(
                                stereoMode = when (presentation.stereo) {
                                    QuestStereoLayout.MONO -> StereoMode.None
                                    QuestStereoLayout.SIDE_BY_SIDE -> StereoMode.LeftRight
                                    QuestStereoLayout.TOP_BOTTOM -> StereoMode.UpDown
                                },
                                zIndex = if (presentation.isImmersive) -1 else 0,
                            ),
                        )
                    },
                    { panel, _ ->
                        if (presentation.eyeOrder == QuestEyeOrder.REVERSED) {
                            // Swap the eyes by clipping the compositor layer to the opposite halves.
                            val layer = panel.layer
                                ?: error("Reverse-eye mode requires a compositor layer")
                            // Each case clips first to the second half and then to the first half
                            // along the split axis, which is the reverse of the normal order.
                            when (presentation.stereo) {
                                // Reversed eye order is valid only for side-by-side or top-bottom
                                // layouts.
                                QuestStereoLayout.MONO -> error("Mono video has no eye order")
                                QuestStereoLayout.SIDE_BY_SIDE ->
                                    layer.setClip(Vector2(.5f, 0f), Vector2(1f, 1f), Vector2(0f, 0f), Vector2(.5f, 1f))
                                QuestStereoLayout.TOP_BOTTOM ->
                                    layer.setClip(Vector2(0f, .5f), Vector2(1f, 1f), Vector2(0f, 0f), Vector2(1f, .5f))
                            }
                            // Tells applyPresentation that the clip was applied during this panel
                            // creation.
                            reverseClipApplied = true
                        }
                    },
                ),
            )
        }

    /**
     * FOCUSED means the app has input focus; VISIBLE means it is shown but without focus.
     */
    override fun onSessionStateChanged(state: SessionState) {
        super.onSessionStateChanged(state)
        when (state) {
            SessionState.FOCUSED -> controller.onInputFocusChanged(true)
            SessionState.VISIBLE -> controller.onInputFocusChanged(false)
            else -> Unit
        }
    }

    override fun onSceneTick() {
        super.onSceneTick()
        // The recenter from onRecenter is finished here, one tick later.
        if (recenterPending) {
            recenterPending = false
            // The viewer pose is only up to date one tick after the recenter callback.
            Log.i("ObscuredRecenter", "scene tick viewer=${scene.getViewerPose()}")
            placeAnchorInFrontOfViewer("system_reset_view_scene_tick")
        }
        // Finds the local, player-controlled avatar body and caches its left hand. The query runs
        // only while the cache is empty.
        val lefty = leftHandEntity ?: Query.where { has(AvatarBody.id) }
            .eval()
            .firstOrNull { it.isLocal() && it.getComponent<AvatarBody>().isPlayerControlled }
            ?.getComponent<AvatarBody>()
            ?.leftHand
            ?.also { leftHandEntity = it }
        val leftController = lefty?.tryGetComponent<Controller>()
        val hasLeftController =
            leftController?.isActive == true && leftController.type == ControllerType.CONTROLLER

        val righty = rightHandEntity ?: Query.where { has(AvatarBody.id) }
            .eval()
            .firstOrNull { it.isLocal() && it.getComponent<AvatarBody>().isPlayerControlled }
            ?.getComponent<AvatarBody>()
            ?.rightHand
            ?.also { rightHandEntity = it }
        val rightController = righty?.tryGetComponent<Controller>()
        val hasRightController =
            rightController?.isActive == true && rightController.type == ControllerType.CONTROLLER
        // Nothing after this point runs before onSceneReady has created the video entity.
        val screen = videoEntity ?: return
        // Outside visible playback, no buttons are read and the seek gate is reset so no held
        // stick state carries over.
        if (controller.state.value.screen != QuestScreen.PLAYER || !videoVisible) {
            rightThumbSeekGate.reset()
            return
        }

        if (hasLeftController) {
            if (leftController!!.isPressed(ButtonBits.ButtonX)) {
                controller.resetScreenSize()
            }
            if (leftController.isPressed(ButtonBits.ButtonY)) {
                controller.navigateBack()
            }
        } else {
            // Clearing the cache makes the next tick look the hand up again.
            leftHandEntity = null
        }
        if (hasRightController) {
            if (rightController!!.isPressed(ButtonBits.ButtonA)) {
                controller.togglePlayPause()
            }
            if (rightController.isPressed(ButtonBits.ButtonB)) {
                controller.onButtonBPressedInScene()
            }
            // The gate turns held stick directions into a step. -1 seeks back 10 s, 1 seeks
            // forward 10 s, and any other value does nothing.
            val thumbSeek = rightThumbSeekGate.update(
                left = rightController.isDown(ButtonBits.ButtonThumbRL),
                right = rightController.isDown(ButtonBits.ButtonThumbRR),
            )
            when (thumbSeek) {
                -1 -> controller.seekBy(-10_000L)
                1 -> controller.seekBy(10_000L)
            }
        } else {
            rightHandEntity = null
            rightThumbSeekGate.reset()
        }

        // Resize tracking applies only to the flat panel; immersive panels have no PanelDimensions
        // or resize component.
        if (!presentation.isImmersive) {
            val panelDimensions = screen.getComponent<PanelDimensions>().dimensions
            val currentScale = screen.getComponent<Scale>().scale
            // World size is the base dimensions times the scale; for example, 3.2 by 1.8 at scale
            // 1.5 gives 4.8 by 2.7 m.
            val currentDimensions = QuestScreenDimensions(
                width = panelDimensions.x * currentScale.x,
                height = panelDimensions.y * currentScale.y,
            )
            val resizing = screen.getComponent<IsdkPanelResize>().activeResizeCorner != ResizeCornerState.NONE
            if (resizing) {
                gripResizeActive = true
            }
            val lastApplied = lastAppliedVideoDimensions
            // Runs while a grip is latched, before anything has been applied, or when either side
            // differs by more than 0.01 m.
            if (
                gripResizeActive ||
                lastApplied == null ||
                kotlin.math.abs(currentDimensions.width - lastApplied.width) > .01f ||
                kotlin.math.abs(currentDimensions.height - lastApplied.height) > .01f
            ) {
                // While the corner is held, each tick only relays out. On the release tick the
                // latch is still true, so this pass clears it and reports the final size once.
                if (!resizing) gripResizeActive = false
                lastAppliedVideoDimensions = currentDimensions
                layoutSpatialChildren()
                // Report the new size only once the grip resize has finished.
                if (!resizing) {
                    controller.acceptSpatialResize(currentDimensions)
                }
            }
        }
    }

    override fun onRecenter(isUserInitiated: Boolean) {
        super.onRecenter(isUserInitiated)
        Log.i(
            "ObscuredRecenter",
            "callback viewer=${scene.getViewerPose()} userInitiated=$isUserInitiated",
        )
        // A flat video goes back to the anchor origin; an immersive video keeps its world
        // transform.
        if (!presentation.isImmersive) {
            videoEntity?.setComponent(Transform(Pose()))
        }
        // The anchor is repositioned on the next scene tick.
        recenterPending = true
        questApplication.questDiagnostics.record(
            category = "QuestScreen",
            name = "SystemRecenter",
            details = mapOf(
                "userInitiated" to isUserInitiated,
                "screen" to controller.state.value.screen.name,
            ),
        )
    }

    /**
     * Marks the resume for startup evidence, then notifies the controller and calls start again.
     */
    override fun onResume() {
        super.onResume()
        startupEvidence.mark("activity_resumed")
        controller.onActivityResumed()
        controller.start()
    }

    override fun onPause() {
        // The controller is notified before the base activity pauses or stops.
        controller.onActivityPaused()
        super.onPause()
    }

    override fun onStop() {
        controller.onStopped()
        super.onStop()
    }

    /**
     * The order of the checks matters. On the player, B goes to the controller with its event, A
     * is consumed, X resets the size and Y navigates back. Y is consumed on every screen.
     * Elsewhere, BACK or B navigates back, and all other keys go to the base class.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (controller.state.value.screen == QuestScreen.PLAYER &&
            keyCode == KeyEvent.KEYCODE_BUTTON_B
        ) {
            controller.onButtonBKeyReleased(event)
            return true
        }
        // Consume A releases on the player screen.
        if (controller.state.value.screen == QuestScreen.PLAYER &&
            keyCode == KeyEvent.KEYCODE_BUTTON_A
        ) {
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_X &&
            controller.state.value.screen == QuestScreen.PLAYER
        ) {
            controller.resetScreenSize()
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
            if (controller.state.value.screen == QuestScreen.PLAYER) {
                controller.navigateBack()
            }
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_BACK ||
            keyCode == KeyEvent.KEYCODE_BUTTON_B
        ) {
            controller.navigateBack()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Any down on the player counts as interaction, and the event still continues through the
     * checks below.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (controller.state.value.screen == QuestScreen.PLAYER &&
            event.action == MotionEvent.ACTION_DOWN
        ) {
            controller.notePlayerInteraction()
        }
        // Only joystick move events are turned into scrolling.
        if (event.action == MotionEvent.ACTION_MOVE &&
            (event.source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
        ) {
            // Prefer the scroll axis, falling back to the stick's Y axis.
            val vertical = event.getAxisValue(MotionEvent.AXIS_VSCROLL).takeIf { it != 0f }
            val scroll = vertical ?: event.getAxisValue(MotionEvent.AXIS_Y)
            // A dead zone of 0.08 ignores small drift. Above it the value is scaled by 110, so an
            // axis value of 0.5 scrolls 55, and the event is consumed.
            if (kotlin.math.abs(scroll) > .08f) {
                controller.emitScroll(scroll * 110f)
                return true
            }
        }
        return super.dispatchGenericMotionEvent(event)
    }

    override fun onSpatialShutdown() {
        // The periodic loop stops before the final snapshot so the two do not run together.
        evidenceJob?.cancel()
        // Each teardown step that can fail is wrapped, so the steps after it still run.
        runCatching {
            questApplication.crashEvidence.snapshot(
                context = crashContext(),
                events = questApplication.questDiagnostics.events.value,
            )
        }
        runCatching { questApplication.crashEvidence.cleanShutdown() }
        questApplication.crashContextProvider = null
        // Cleared only if the application still points at this activity's controller.
        if (questApplication.activeSpatialController == controller) {
            questApplication.activeSpatialController = null
        }
        runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        // The surface is detached before the controller is closed.
        controller.attachSurface(null)
        controller.close()
        super.onSpatialShutdown()
    }

    /**
     * Returns false when there is no active network or no capabilities are reported, and true only
     * for Wi-Fi or Ethernet; a network with only cellular transport gives false.
     */
    private fun hasLocalNetwork(): Boolean {
        val network = connectivity.activeNetwork ?: return false
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
    /**
     * Reads one snapshot of controller state. A missing server or playback becomes an empty
     * string, and playerState combines the screen name and play state, for example PLAYER_paused.
     * QuestSpatialCrashContextProvider also calls this.
     */
    internal fun crashContext() = controller.state.value.let { state ->
        QuestCrashContext(
            clientVersion = "0.38.1-poc42a",
            buildCommit = "73206d4cec1f0db3e9012338de3407599b6a818a",
            serverIdentity = state.selectedServer?.identityFingerprint.orEmpty(),
            mediaId = state.activePlayback?.media?.id.orEmpty(),
            playerState = "${state.screen.name}${if (state.playing) "_playing" else "_paused"}",
            positionMs = state.positionMs,
            aspectRatio = state.videoDisplayAspectRatio,
            screenLongEdgeMeters = state.screenLongEdgeMeters,
            repeatEnabled = state.playbackMoments.repeatEnabled,
            repeatA = state.playbackMoments.aPositionMs,
            repeatB = state.playbackMoments.bPositionMs,
        )
    }
    /**
     * Does nothing before the anchor exists. Otherwise it places the anchor using anchorPlacement
     * with the current viewer pose and 2.6, then relays out the children.
     */
    private fun placeAnchorInFrontOfViewer(reason: String) {
        val anchor = anchorEntity ?: return
        val placement = anchorPlacement(scene.getViewerPose(), 2.6f)
        anchor.setComponent(
            Transform(placement),
        )
        layoutSpatialChildren()
        questApplication.questDiagnostics.record(
            category = "QuestScreen",
            name = "AnchorPlaced",
            details = mapOf("reason" to reason),
        )
    }

    private fun placeAnchorAtLaunch() {
        val anchor = anchorEntity ?: return
        // Level heading, 2.6 m ahead of the viewer, turned around to face them.
        val pose = scene.getViewerPose().removePitchAndRoll()
        // Rotates the forward direction (0, 0, -2.6) by the yaw-only orientation and adds the
        // viewer position.
        val position = pose.q * Vector3(0f, 0f, -2.6f) + pose.t
        val rotation = pose.q * Quaternion(0f, 180f, 0f)
        anchor.setComponent(Transform(Pose(position, rotation)))
        layoutSpatialChildren()
        questApplication.questDiagnostics.record(
            category = "QuestScreen",
            name = "AnchorPlaced",
            details = mapOf("reason" to "scene_ready"),
        )
    }
    /**
     * Positions and scales the control panel for the current presentation and video visibility.
     * Every visibility, size, height and rebuild path calls it, and the tick also calls it while a
     * grip is latched.
     */
    private fun layoutSpatialChildren() {
        val screen = videoEntity
        // Immersive mode uses unit scale and lowers the controls 0.6 m below the anchor while the
        // video plays.
        if (presentation.isImmersive) {
            controlEntity?.setComponent(Scale(Vector3(1f)))
            controlEntity?.setComponent(
                Transform(Pose(Vector3(0f, if (videoVisible) -.6f else 0f, 0f))),
            )
            return
        }
        // The video scale is kept at 0.01 or more; with no visible video the scale is 1 and the
        // height is 0.
        val screenScale = if (videoVisible && screen != null) {
            screen.getComponent<Scale>().scale.x.coerceAtLeast(.01f)
        } else {
            1f
        }
        // This is the unscaled panel height, and callers multiply it by the scale where they need
        // world height.
        val screenHeight =
            if (videoVisible && screen != null) {
                screen.getComponent<PanelDimensions>().dimensions.y
            } else {
                0f
            }
        val controlPhysicalHeight = questControlPhysicalHeight(controlContentHeightDp)
        // The controls are children of the video during flat playback, so the helpers get the
        // video scale and this hierarchy flag to work out local values.
        val hierarchyScale = isScaleHierarchyApplied()
        val parentScale = questControlParentScale(screenScale, hierarchyScale)
        val visibleGap =
            questVisibleControlsGap(
                baseVideoHeightMeters = screenHeight,
                videoScale = screenScale,
                scaleHierarchyApplied = hierarchyScale,
            )
        // In the library the controls sit at the anchor origin with no drop.
        val controlDrop =
            if (videoVisible) {
                questControlLocalDrop(
                    videoHeightMeters = screenHeight * screenScale,
                    controlsHeightMeters = controlPhysicalHeight,
                    videoScale = screenScale,
                    scaleHierarchyApplied = hierarchyScale,
                    visibleGapMeters = visibleGap,
                )
            } else {
                0f
            }
        // X and Z share one scale, while Y is computed separately from the control content height.
        if (videoVisible) {
            controlEntity?.setComponent(
                Scale(
                    Vector3(
                        questAttachedControlScale(screenScale, hierarchyScale),
                        questAttachedControlHeightScale(
                            videoScale = screenScale,
                            contentHeightDp = controlContentHeightDp,
                            scaleHierarchyApplied = hierarchyScale,
                        ),
                        questAttachedControlScale(screenScale, hierarchyScale),
                    ),
                ),
            )
        }
        // The drop is negated to move the controls down. The 0.04 forward offset is divided by the
        // parent scale so it stays 0.04 in world units.
        controlEntity?.setComponent(
            Transform(Pose(
                Vector3(
                    0f,
                    -controlDrop,
                    // Nudge the controls slightly in front of the video, in the child's local units.
                    if (videoVisible) 0.04f / parentScale else 0f,
                ),
            )),
        )
        if (videoVisible) {
            val elapsedRealtime = SystemClock.elapsedRealtime()
            val lastLogAt = lastGeometryLogAt
            // Logs at most once every 1000 ms of elapsed realtime.
            if (lastLogAt == Long.MIN_VALUE || elapsedRealtime - lastLogAt >= 1000L) {
                Log.i(
                    "ObscuredGeometry",
                    "commit=73206d4cec1f0db3e9012338de3407599b6a818a scaleHierarchy=$hierarchyScale videoScale=$screenScale videoHeight=${screenHeight * screenScale} controlHeight=$controlPhysicalHeight localDrop=$controlDrop renderedGap=$visibleGap",
                )
                lastGeometryLogAt = elapsedRealtime
            }
        }
    }

    /**
     * Returns false before the scene exists. It returns true without work when the same flat
     * presentation is requested with an aspect ratio within 0.001; any immersive request is always
     * rebuilt. On failure it restores the previous presentation, rebuilds with the current
     * videoPanelAspectRatio (which the failed attempt may already have changed), swallows any
     * rollback error and returns false.
     */
    private fun applyPresentation(next: QuestPresentation, aspectRatio: Float): Boolean {
        if (anchorEntity == null) return false
        if (next == presentation && !next.isImmersive &&
            kotlin.math.abs(aspectRatio - videoPanelAspectRatio) < 1e-3f
        ) return true
        val previous = presentation
        return runCatching {
            presentation = next
            // Cleared before the rebuild so that only a clip applied during this rebuild counts.
            reverseClipApplied = false
            rebuildVideoPanelForAspect(aspectRatio, forcePanelRecreation = true)
            // A reversed presentation whose clip callback did not run is treated as a failure and
            // goes through the rollback.
            if (next.eyeOrder == QuestEyeOrder.REVERSED && !reverseClipApplied) {
                error("Reverse-eye layer clip was not applied")
            }
            questApplication.questDiagnostics.record(
                "Quest3D",
                "ProjectionApplied",
                mapOf(
                    "projection" to next.projection.name,
                    "stereo" to next.stereo.name,
                    "eyeOrder" to next.eyeOrder.name,
                    "implementation" to if (next.eyeOrder == QuestEyeOrder.REVERSED)
                        "MetaCompositorEyeClip" else "MetaVideoSurfacePanel",
                ),
            )
        }.onFailure { error ->
            presentation = previous
            runCatching {
                rebuildVideoPanelForAspect(
                    videoPanelAspectRatio,
                    forcePanelRecreation = true,
                )
            }
            questApplication.questDiagnostics.record(
                "Quest3D",
                "ProjectionFailed",
                mapOf("projection" to next.projection.name, "error" to error.javaClass.simpleName),
            )
        }.isSuccess
    }

    /**
     * Replaces the video entity to match an aspect ratio and the current presentation, because the
     * panel's shape, texture and stereo settings are fixed when the panel is created.
     */
    private fun rebuildVideoPanelForAspect(
        aspectRatio: Float,
        forcePanelRecreation: Boolean = false,
    ) {
        // Ignore non-finite or implausible aspect ratios.
        val supportedAspectRatio =
            aspectRatio.takeIf { it.isFinite() && it in 0.05f..20f } ?: return
        Log.i(
            "ObscuredAspect",
            "panelRebuild previous=$videoPanelAspectRatio next=$supportedAspectRatio",
        )
        // Without force, a change under 0.001 does nothing.
        if (!forcePanelRecreation &&
            kotlin.math.abs(supportedAspectRatio - videoPanelAspectRatio) < 1e-3f
        ) {
            return
        }
        // Before the scene is ready it returns without storing the new ratio.
        val anchor = anchorEntity ?: return
        videoPanelAspectRatio = supportedAspectRatio
        val longEdge =
            controller.state.value.screenLongEdgeMeters
        val dimensions = questScreenDimensions(
            aspectRatio = videoPanelAspectRatio,
            longEdgeMeters = longEdge,
        )
        val baseDimensions = questScreenDimensions(
            aspectRatio = videoPanelAspectRatio,
            longEdgeMeters = 3.2f,
        )
        // A scale taken from the width ratio; for example, a requested width 5 times the base
        // width is clamped to 4 below.
        val newScale =
            if (baseDimensions.width > 0f) (dimensions.width / baseDimensions.width)
            else 1f
        val minimumDimensions = questScreenDimensions(
            aspectRatio = videoPanelAspectRatio,
            longEdgeMeters = 1.6f,
        )
        val maximumDimensions = questScreenDimensions(
            aspectRatio = videoPanelAspectRatio,
            longEdgeMeters = 12.8f,
        )
        // The old surface is detached before its entity is destroyed.
        controller.attachSurface(null)
        // The controls are moved to the anchor before the video entity they may be parented to is
        // destroyed.
        controlEntity?.setComponent(TransformParent(anchor))
        videoEntity?.destroy()
        // An immersive panel has no parent and sits at the viewer's position with yaw-only
        // heading. It gets no dimensions, scale, grab or resize components, which
        // updateResizeHandles relies on.
        val floatingProperties = if (presentation.isImmersive) listOf(
            Panel(R.id.quest_video_panel),
            Transform(Pose(scene.getViewerPose().t, scene.getViewerPose().removePitchAndRoll().q)),
            Visible(videoVisible),
        ) else listOf(
            Panel(R.id.quest_video_panel),
            TransformParent(anchor),
            PanelDimensions(
                Vector2(
                    baseDimensions.width,
                    baseDimensions.height,
                ),
            ),
            Scale(
                Vector3(
                    newScale.coerceIn(0.5f, 4f),
                ),
            ),
            IsdkGrabbable(enabled = true),
            IsdkPanelResize(
                videoVisible,
                ResizeMode.Simple,
                Vector2(minimumDimensions.width, minimumDimensions.height),
                Vector2(maximumDimensions.width, maximumDimensions.height),
                true,
            ),
            Transform(Pose()),
            Visible(videoVisible),
        )
        // The new panel is created with the aspect ratio stored above, which the settings creator
        // reads.
        videoEntity = Entity.create(floatingProperties)
        // While flat video plays, the controls are attached to the new video entity again.
        if (videoVisible && !presentation.isImmersive) {
            controlEntity?.setComponent(TransformParent(checkNotNull(videoEntity)))
        }
        // Stores the requested size before clamping, so the tick compares against that size.
        lastAppliedVideoDimensions = dimensions
        layoutSpatialChildren()
        questApplication.questDiagnostics.record(
            category = "QuestScreen",
            name = "VideoPanelRebuilt",
            details = mapOf(
                "aspectRatio" to supportedAspectRatio,
                "quadWidthMeters" to baseDimensions.width,
                "quadHeightMeters" to baseDimensions.height,
                "textureWidth" to questVideoTextureSize(supportedAspectRatio).width,
                "textureHeight" to questVideoTextureSize(supportedAspectRatio).height,
                "scale" to newScale,
            ),
        )
    }

    /**
     * Returns null in immersive mode or before the video exists; otherwise it returns the world
     * size as base dimensions times scale. The controller receives this as its size getter.
     */
    private fun currentVideoDimensions(): QuestScreenDimensions? {
        if (presentation.isImmersive) return null
        val screen = videoEntity ?: return null
        val baseDimensions = screen.getComponent<PanelDimensions>().dimensions
        val scale = screen.getComponent<Scale>().scale
        return QuestScreenDimensions(
            width = baseDimensions.x * scale.x,
            height = baseDimensions.y * scale.y,
        )
    }

    /**
     * Applies a size requested by the controller. It resets the panel to its 3.2 m base
     * dimensions, turns the requested width into a scale clamped from 0.5 to 4, and refreshes the
     * resize limits for the current aspect ratio. Immersive mode and a missing video are ignored.
     */
    private fun applyVideoDimensions(dimensions: QuestScreenDimensions) {
        if (presentation.isImmersive) return
        val screen = videoEntity ?: return
        lastAppliedVideoDimensions = dimensions
        val baseDimensions = questScreenDimensions(
            aspectRatio = videoPanelAspectRatio,
            longEdgeMeters = 3.2f,
        )
        val newScale =
            if (baseDimensions.width > 0f) (dimensions.width / baseDimensions.width)
            else 1f
        screen.setComponent(PanelDimensions(Vector2(baseDimensions.width, baseDimensions.height)))
        screen.setComponent(Scale(Vector3(newScale.coerceIn(0.5f, 4f))))
        val resize = screen.getComponent<IsdkPanelResize>()
        val minimumDimensions = questScreenDimensions(
            aspectRatio = videoPanelAspectRatio,
            longEdgeMeters = 1.6f,
        )
        val maximumDimensions = questScreenDimensions(
            aspectRatio = videoPanelAspectRatio,
            longEdgeMeters = 12.8f,
        )
        resize.minDimensions = Vector2(minimumDimensions.width, minimumDimensions.height)
        resize.maxDimensions = Vector2(maximumDimensions.width, maximumDimensions.height)
        // The changed component is set again so the new limits are written back to the entity.
        screen.setComponent(resize)
        layoutSpatialChildren()
    }

    /**
     * Called after each change of video visibility or controls visibility.
     */
    private fun updateResizeHandles() {
        // The control panel is movable only in the library; the video panel only during playback.
        controlEntity?.setComponent(
            controlEntity!!.getComponent<IsdkPanelResize>().apply { enabled = !videoVisible },
        )
        controlEntity?.setComponent(
            controlEntity!!.getComponent<IsdkGrabbable>().apply { enabled = !videoVisible },
        )
        // Skipped in immersive mode, where the video entity has no resize component.
        if (!presentation.isImmersive) {
            videoEntity?.setComponent(
                videoEntity!!.getComponent<IsdkPanelResize>().apply { enabled = videoVisible },
            )
        }
    }

    /**
     * Marks the started stage, runs the block and marks completed only if the block returns. Any
     * throwable is captured and then rethrown unchanged.
     */
    private inline fun <T> startupStage(started: String, completed: String, block: () -> T): T {
        startupEvidence.mark(started)
        return try {
            block().also { startupEvidence.mark(completed) }
        } catch (failure: Throwable) {
            startupEvidence.capture(failure)
            throw failure
        }
    }
}
