/*
 * Draws one media cell of the library grid, taking the RemoteMedia at the cell index and rendering
 * a MediaCard with the shared state and controller.
 */
package media.obscured.android.quest

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import media.obscured.android.data.RemoteMedia

internal class LibraryGridMediaItemLambda(
    private val items: List<RemoteMedia>,
    private val state: QuestUiState,
    private val controller: QuestController,
) {
    @Composable
    operator fun invoke(p1: LazyGridItemScope, p2: Int): Unit {
        val media = items[p2]
        MediaCard(media, state, controller)
    }
}
