/*
 * Signs in to the test server's three-item catalogue (test-pattern, sunset and badge) and checks
 * the library screen. It narrows by type, search text and playlist, browses folders, holds a card
 * to cycle preview frames, and steps through the image viewer. Text items are found with the
 * rule's awaitText and awaitGone helpers. Images have no text, so they are found by content
 * description through awaitImage.
 */
package media.obscured.android.quest

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performTouchInput
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The library grid narrowed by its filters, the folders, thumbnails and preview frames, an image opened. */
@RunWith(RobolectricTestRunner::class)
@Config(application = QuestApplication::class, qualifiers = "w1280dp-h800dp-land")
class QuestLibraryScreenTest {
    val rule = createAndroidComposeRule<QuestPanelActivity>()

    @get:Rule
    val fresh: RuleChain = RuleChain.outerRule(QuestFreshData).around(rule)

    /**
     * Passes until any node carries the description; the quoted description names the wait in the
     * timeout message.
     */
    private fun awaitImage(description: String) =
        rule.await("the image \"$description\"") { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theCatalogueIsNarrowedByTypeSearchAndPlaylist() {
        rule.signIn()
        // All three items are loaded and shown before any filter is applied.
        rule.awaitText("3 shown · 3 of 3 loaded")
        rule.click("Images")
        rule.awaitGone("test-pattern")
        rule.awaitText("sunset")
        rule.click("All types")
        rule.enter("Search", "sun")
        rule.awaitGone("badge")
        rule.awaitText("sunset")
        // Clearing the search first means only the playlist narrows the next check.
        rule.enter("Search", "")
        rule.click("Playlist Clips")
        rule.awaitGone("sunset")
        rule.awaitText("test-pattern")
    }

    @Test
    fun aFolderOpensToItsOwnMedia() {
        rule.signIn()
        rule.click("Folders")
        rule.awaitGone("test-pattern")
        rule.click("Clips")
        rule.awaitText("test-pattern")
        rule.awaitGone("sunset")
        rule.click("Up")
        rule.awaitText("sunset")
        rule.awaitGone("test-pattern")
    }

    @Test
    fun aHeldCardCyclesItsPreviewFramesAndReleasedShowsItsThumbnail() {
        rule.signIn()
        awaitImage("Thumbnail of sunset")
        // Text alone could match just the label; adding the click action picks the card itself.
        val card = rule.onNode(hasText("sunset") and hasClickAction())
        card.performTouchInput { down(center) }
        // The finger stays down while the test clock moves a second, long enough for the card to
        // start showing its frames.
        rule.mainClock.advanceTimeBy(1_000)
        awaitImage("Preview frame 1 of sunset")
        awaitImage("Preview frame 2 of sunset")
        card.performTouchInput { up() }
        awaitImage("Thumbnail of sunset")
    }

    @Test
    fun anImageOpensStepsToItsNeighbourAndCloses() {
        rule.signIn()
        rule.click("badge")
        awaitImage("badge.png")
        // The viewer counts two images, and badge may be either one: "1 of 2" means sunset is
        // next, otherwise it is previous.
        val toSunset = if (rule.shows("1 of 2")) "Next" else "Previous"
        rule.click(toSunset)
        awaitImage("sunset.jpg")
        // Stepping the opposite way must return to badge.
        rule.click(if (toSunset == "Next") "Previous" else "Next")
        awaitImage("badge.png")
        rule.click("Close")
        rule.awaitText("test-pattern")
    }
}
