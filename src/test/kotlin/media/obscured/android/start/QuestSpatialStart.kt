package media.obscured.android.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import com.meta.spatial.SceneTestRunner
import java.io.File
import media.obscured.android.quest.QuestApplication
import media.obscured.android.quest.QuestPanelActivity
import media.obscured.android.quest.QuestSpatialActivity
import media.obscured.android.testing.LanServer
import media.obscured.android.testing.ShadowGlobalLastUpdate
import media.obscured.android.testing.ShadowPanelSurface
import media.obscured.android.testing.ShadowSceneSwapchain
import media.obscured.android.testing.ShadowSpatialDataModel
import media.obscured.android.testing.ShadowSpatialDataModelCompanion
import media.obscured.android.testing.ShadowSpatialInterface
import media.obscured.android.testing.ShadowSpatialScene
import media.obscured.android.testing.TaskContainerStandIn
import media.obscured.android.testing.semanticsTexts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * S1 (`build/start S1`): the headset's immersive start, QuestSpatialActivity with QuestApplication
 * on the spatial SDK's native-runtime stand-in (see SpatialRuntimeStandIn.kt), run frame by frame
 * until its control panel, QuestPanelActivity in the platform's task container stand-in, lists the
 * stand-in server; prints the control panel's text and writes target/start-S1.png.
 */
@RunWith(SceneTestRunner::class)
@Config(
    application = QuestApplication::class,
    qualifiers = "w1280dp-h800dp-land",
    instrumentedPackages = ["com.meta.spatial"],
    shadows = [
        ShadowGlobalLastUpdate::class, ShadowSpatialDataModelCompanion::class, ShadowSpatialDataModel::class,
        ShadowSpatialInterface::class, ShadowSpatialScene::class, ShadowPanelSurface::class, ShadowSceneSwapchain::class,
    ],
)
/**
 * Native graphics mode is what makes the draw into the bitmap below produce real pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QuestSpatialStart {
    @Test
    fun start() {
        // Paused, frames come only as the looper clock is moved by the idleFor below, not on their
        // own.
        ShadowChoreographer.setPaused(true)
        // Installed before the activity is built and removed in the finally block, so it does not
        // outlast this test.
        TaskContainerStandIn.install()
        val scene = Robolectric.buildActivity(QuestSpatialActivity::class.java).setup()
        try {
            // 120 seconds in nanoseconds, measured on the real clock rather than the looper's.
            val deadline = System.nanoTime() + 120_000_000_000L
            var text = ""
            // The text starts empty, so at least one frame runs, and it stays empty while no
            // container holds a QuestPanelActivity.
            while (!(LanServer.name in text && "Choose a server to continue." in text)) {
                check(System.nanoTime() < deadline) { "Timed out waiting for the control panel to list the server; it shows: $text" }
                shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())
                // A short real pause gives other threads time between frames.
                Thread.sleep(2)
                text = controlPanel()?.let(::screenText).orEmpty()
            }
            // screenText joins texts with " | ", so this puts one text per line.
            println("S1 control panel:\n" + text.replace(" | ", "\n"))
            // Not null here, because the loop only ends after reading matching texts from this
            // panel.
            val panel = checkNotNull(controlPanel())
            val png = File(System.getProperty("build.dir") ?: "target", "start-S1.png").absoluteFile
            png.parentFile.mkdirs()
            // There is no Compose test rule here, so the picture comes from drawing the window
            // view into an ARGB bitmap of its own size.
            val picture = Bitmap.createBitmap(panel.width, panel.height, Bitmap.Config.ARGB_8888)
            panel.draw(Canvas(picture))
            png.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("S1 picture: $png")
        } finally {
            // VrActivityProcessGuard admits one VrActivity per process.
            scene.pause().stop().destroy()
            TaskContainerStandIn.uninstall()
        }
    }

    /** The embedded control panel's window, once its container runs QuestPanelActivity. */
    private fun controlPanel(): View? = TaskContainerStandIn.containers
        .firstNotNullOfOrNull { it.activity?.get() as? QuestPanelActivity }?.window?.decorView

    /** Every text of the panel's Compose content, in order. */
    private fun screenText(root: View): String {
        // Depth-first search for the first view that is a Compose root, or null while none is
        // attached.
        fun compose(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { compose(group.getChildAt(it)) } }
        // The unmerged root keeps each child's text separate, and a missing root gives an empty
        // string.
        return compose(root)?.semanticsOwner?.unmergedRootSemanticsNode?.let(::semanticsTexts).orEmpty().joinToString(" | ")
    }
}
