/*
 * Renders one library grid cell by casting the item at index to LogicalFolder and showing it as a
 * LogicalFolderCard.
 */
package media.obscured.android.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import media.obscured.android.data.LogicalFolder

class LibraryGridItemContent(private val items: List<Any>, private val viewModel: AppViewModel) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val folder = items[index] as LogicalFolder
        // remember keeps one OpenFolder per viewModel across recompositions.
        val onOpenFolder = remember(viewModel) { OpenFolder(viewModel) }
        LogicalFolderCard(
            folder = folder,
            onOpen = onOpenFolder,
        )
    }
}
