/*
 * Shows the library in one of two modes. In the all-media view the grid holds only media. In the
 * folder view, the subfolders of the open folder come first, followed by the visible media, all in
 * one adaptive grid. The open folder is the folder matching activeFolderId, or the root when
 * nothing matches. Mode buttons, refresh and back navigation all go through AppViewModel.
 */
package media.obscured.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The library: the whole catalogue or the folder tree, as a grid of cards with thumbnails. */
@Composable
internal fun LibraryScreen(state: AppUiState, viewModel: AppViewModel) {
    // The root is the first folder flagged as root. It is null while no folders are loaded.
    val root = state.folders.firstOrNull { it.root }
    // If activeFolderId is null or matches no folder, the screen falls back to the root. If there
    // is no root either, openFolder is null and no subfolders are listed.
    val openFolder = state.folders.firstOrNull { it.id == state.activeFolderId } ?: root
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ScreenHeader(state.selectedServer?.friendlyName ?: "Library", viewModel::openDiagnostics)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The filled Button marks the current mode and the outlined one offers the other. Both
            // buttons call setFolderView with their own mode, whichever is active.
            if (state.folderView) {
                OutlinedButton(onClick = { viewModel.setFolderView(false) }) { Text("All media") }
                Button(onClick = { viewModel.setFolderView(true) }) { Text("Folders") }
            } else {
                Button(onClick = { viewModel.setFolderView(false) }) { Text("All media") }
                OutlinedButton(onClick = { viewModel.setFolderView(true) }) { Text("Folders") }
            }
            TextButton(onClick = viewModel::refreshLibrary, enabled = !state.busy) { Text("Refresh") }
            if (state.busy) CircularProgressIndicator()
        }
        // The Up row is hidden at the root and in the all-media view. The Boolean returned by
        // navigateBack is ignored here.
        if (state.folderView && openFolder != null && openFolder != root) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { viewModel.navigateBack() }) { Text("Up") }
                Text(openFolder.name, style = MaterialTheme.typography.titleMedium)
            }
        }
        StatusLines(state)
        // The children of the open folder are the non-root folders whose parentId equals its id.
        // Outside the folder view this list is empty, so the grid shows media alone.
        val folders: List<Any> = if (state.folderView && openFolder != null) {
            state.folders.filter { !it.root && it.parentId == openFolder.id }
        } else {
            emptyList()
        }
        val media = state.visibleMedia()
        // Checked only when not busy, so the empty message does not flash while a load is still
        // running.
        if (!state.busy && folders.isEmpty() && media.isEmpty()) Text("Nothing here yet.", color = muted)
        // Fits as many columns of at least 150dp as the width allows. For example, a 360dp screen
        // minus 32dp of padding leaves 328dp, and (328 + 10) / (150 + 10) gives 2 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Folders have no key, so their position identifies them. Each folder takes a single
            // cell.
            items(
                count = folders.size,
                span = LibraryGridItemSpan({ _, _ -> GridItemSpan(1) }, folders),
                contentType = LibraryGridContentType(LibraryDefaultContentType, folders),
            ) { index -> LibraryGridItemContent(folders, viewModel)(this, index) }
            // Media follow the folders in the same grid and are keyed by id. Media ids must be
            // unique among the visible media.
            items(
                count = media.size,
                key = LibraryItemKey({ it.id }, media),
                span = LibraryItemSpan({ _, _ -> GridItemSpan(1) }, media),
                contentType = LibraryItemContentType(LibraryDefaultContentType, media),
            ) { index -> with(LibraryItemContent(media, state, viewModel)) { Content(index) } }
        }
    }
}
