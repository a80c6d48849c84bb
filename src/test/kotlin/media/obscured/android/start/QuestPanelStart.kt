package media.obscured.android.start

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import media.obscured.android.quest.QuestApplication
import media.obscured.android.quest.QuestPanelActivity
import media.obscured.android.quest.awaitText
import media.obscured.android.quest.screenText
import media.obscured.android.testing.LanServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * S2 (`build/start S2`): the headset's plain 2D panel, QuestPanelActivity started on its own with
 * QuestApplication, until it lists the stand-in server; prints the screen's text and writes
 * target/start-S2.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = QuestApplication::class, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QuestPanelStart {
    @get:Rule
    val rule = createAndroidComposeRule<QuestPanelActivity>()

    @Test
    fun start() {
        rule.awaitText(LanServer.name, timeoutMs = 60_000)
        rule.awaitText("Choose a server to continue.", timeoutMs = 60_000)
        println("S2 screen:\n" + rule.screenText().replace(" | ", "\n"))
        // In the build folder: target/ unless -Dbuild.dir names another.
        val png = File(System.getProperty("build.dir") ?: "target", "start-S2.png").absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("S2 picture: $png")
    }
}
