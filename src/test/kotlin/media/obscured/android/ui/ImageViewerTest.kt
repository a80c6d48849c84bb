/*
 * Drives the image viewer through MainActivity on a 411x891dp screen with native graphics, so
 * captured frames hold real pixels. The test signs in and opens the sunset picture. It then uses
 * pixel, which captures the node described as sunset.jpg and samples it at fractions of its size,
 * to prove that a pinch and a drag change what is drawn. waitForImage then follows the content
 * description as the viewer steps to the next and previous item, and as the slideshow advances on
 * its own until Back leaves it.
 */
package media.obscured.android.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeDown
import media.obscured.android.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The image viewer: zoom and pan, previous/next, slideshow, full screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ImageViewerTest {
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The chain makes FreshViewModelFactory run before the activity rule launches the activity;
     * rule itself is not annotated, so it runs only inside this chain.
     */
    @get:Rule
    val fresh: RuleChain = RuleChain.outerRule(FreshViewModelFactory).around(rule)

    private fun waitForImage(name: String) =
        rule.waitFor(20_000) { rule.onAllNodes(hasContentDescription(name)).fetchSemanticsNodes().isNotEmpty() }

    /** A pixel of the viewer's picture area at the given fractions of its width and height. */
    private fun pixel(x: Float, y: Float): Color {
        val picture = rule.onNodeWithContentDescription("sunset.jpg").captureToImage().toPixelMap()
        // Fractions become pixel indices by truncation: on a 400x600 capture, (0.5, 0.1) reads
        // pixel (200, 60).
        return picture[(picture.width * x).toInt(), (picture.height * y).toInt()]
    }

    @Test
    fun anImageZoomsPansStepsAndPlaysAsASlideshowInFullScreen() {
        rule.signIn()
        rule.click("sunset")
        waitForImage("sunset.jpg")
        // The 3:2 picture fits the width, so the top of the tall area is bare until zoomed.
        assertEquals(Color.Black, pixel(0.5f, 0.1f))
        val image = rule.onNodeWithContentDescription("sunset.jpg")
        // The fingers move from 80 px apart to 480 px apart, a sixfold spread.
        image.performTouchInput { pinch(center - Offset(40f, 0f), center - Offset(240f, 0f), center + Offset(40f, 0f), center + Offset(240f, 0f)) }
        assertNotEquals(Color.Black, pixel(0.5f, 0.1f))
        val middle = pixel(0.5f, 0.5f)
        image.performTouchInput { swipeDown(startY = centerY - 150f, endY = centerY + 250f) }
        assertNotEquals(middle, pixel(0.5f, 0.5f))

        rule.click("Next")
        waitForImage("badge.png")
        rule.click("Previous")
        waitForImage("sunset.jpg")
        rule.click("Start slideshow")
        // The slideshow runs full screen, its bars hidden, and moves on by itself.
        rule.waitUntilGone("Previous", 5_000)
        waitForImage("badge.png")
        // System back ends the slideshow but stays in the viewer, as the returning Start slideshow
        // button shows.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("Start slideshow")
        rule.click("Back")
        rule.waitForText("test-pattern")
    }
}
