/*
 * Asks the controller for the next catalogue page when the reported index nears the end of
 * filtered, but only with no playlist, query or media filter set.
 */
package media.obscured.android.quest

import androidx.compose.runtime.MutableState
import media.obscured.android.data.RemoteMedia

internal class LibraryLoadMoreLambda(
    private val filtered: List<RemoteMedia>,
    private val controller: QuestController,
    private val playlistIdState: MutableState<String>,
    private val queryState: MutableState<String>,
    private val mediaFilterState: MutableState<String>,
) : suspend (Int) -> Unit {
    override suspend fun invoke(p1: Int): Unit {
        // With 50 items lastIndex is 49, so index 39 or above triggers; a whitespace-only query
        // counts as none.
        if (playlistIdState.value.isEmpty() && queryState.value.isBlank() && mediaFilterState.value.isEmpty() && p1 >= filtered.lastIndex - 10) controller.loadNextCataloguePage()
    }
}
