/*
 * Checks the library through the signed-in activity. The grid must show a thumbnail described as
 * Thumbnail of sunset.jpg, and the Folders view must list Clips without test-pattern. Opening
 * Clips must show test-pattern without sunset, and Up must return to a list with sunset and no
 * test-pattern.
 */
package media.obscured.android.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import media.obscured.android.MainActivity
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The library grid with thumbnails, and its folders. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class LibraryScreenTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val fresh: RuleChain = RuleChain.outerRule(FreshViewModelFactory).around(rule)

    @Test
    fun theGridShowsThumbnailsAndAFolderShowsItsOwnMedia() {
        rule.signIn()
        rule.waitFor(20_000) { rule.onAllNodes(hasContentDescription("Thumbnail of sunset.jpg")).fetchSemanticsNodes().isNotEmpty() }
        rule.click("Folders")
        rule.waitForText("Clips")
        rule.waitUntilGone("test-pattern")
        rule.click("Clips")
        rule.waitForText("test-pattern")
        rule.waitUntilGone("sunset")
        rule.click("Up")
        rule.waitForText("sunset")
        // Written out with a 5 s limit rather than waitUntilGone, whose default limit is 20 s.
        rule.waitFor(5_000) { rule.onAllNodes(hasText("test-pattern")).fetchSemanticsNodes().isEmpty() }
    }
}
