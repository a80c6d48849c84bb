/*
 * Renders one library grid cell. It looks up the media at the given index and passes it to
 * MediaCard together with the shared state and view model.
 */
package media.obscured.android.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import media.obscured.android.data.RemoteMedia

internal class LibraryItemContent(
    private val items: List<RemoteMedia>,
    private val state: AppUiState,
    private val viewModel: AppViewModel,
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        // The index must be within items, or the lookup throws.
        val media = items[index]

        MediaCard(
            media = media,
            state = state,
            viewModel = viewModel,
        )
    }
}
