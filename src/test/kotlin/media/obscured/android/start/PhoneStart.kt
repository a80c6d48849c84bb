package media.obscured.android.start

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import media.obscured.android.MainActivity
import media.obscured.android.testing.LanServer
import media.obscured.android.testing.semanticsTexts
import media.obscured.android.ui.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * S3 (`build/start S3`): the phone app, MainActivity, until it lists the stand-in server; prints
 * the screen's text and writes target/start-S3.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // With substring matching, the name also counts when it sits inside a longer label.
        rule.waitForText(LanServer.name, timeoutMs = 60_000, substring = true)
        // The unmerged tree keeps each text as its own entry instead of folding children into
        // their parent's.
        val lines = semanticsTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("S3 screen:\n" + lines.joinToString("\n"))
        // The path is resolved against the working directory, and its absolute form is what gets
        // printed.
        val png = File("target/start-S3.png").absoluteFile
        png.parentFile.mkdirs()
        // PNG is lossless, so the quality of 100 has no effect.
        png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("S3 picture: $png")
    }
}
