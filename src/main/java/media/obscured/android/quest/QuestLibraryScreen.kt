/*
 * Shows the media library as a grid, or the settings card in its place. It picks what to show from
 * the UI state and three remembered filters, then lays out a header, a filter bar, a search field
 * and a lazy grid of folder and media cells. In folder view the open folder's subfolders come
 * first and its media follow in the folder's own order. Otherwise all loaded media are shown, and
 * the grid's last visible index is fed to a load-more step. Scroll requests from the controller
 * move the same grid state, and every action goes to QuestController.
 */
package media.obscured.android.quest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.button.BorderlessButton
import com.meta.spatial.uiset.button.DestructiveButton
import com.meta.spatial.uiset.button.PrimaryButton
import com.meta.spatial.uiset.button.SecondaryButton
import com.meta.spatial.uiset.card.OutlinedCard
import com.meta.spatial.uiset.theme.SpatialTheme
import media.obscured.android.data.GridDensity
import media.obscured.android.data.LogicalFolder
import media.obscured.android.data.RemoteMedia

/**
 * The catalogue (or the folder tree) as a grid of cards, narrowed by search, media type and
 * playlist; the next page loads as the grid nears the end of the catalogue. Settings hold the grid
 * density, quick resume, sign-out and forgetting the server.
 */
@Composable
internal fun LibraryScreen(
    state: QuestUiState,
    controller: QuestController,
    keyboard: QuestKeyboardState,
    showExit: Boolean,
) {
    // The three filters are remembered here rather than held in QuestUiState, so they reset when
    // this screen leaves composition. An empty string means no narrowing for each of them.
    val query = remember { mutableStateOf("") }
    val playlistId = remember { mutableStateOf("") }
    val mediaFilter = remember { mutableStateOf("") }
    val gridState = rememberLazyGridState()
    // Keyed on the controller and the grid state, so a new grid state restarts collection. Each
    // scroll event from the controller is applied through a helper built over that grid state.
    LaunchedEffect(controller, gridState) {
        val scrollBy = LibraryScrollLambda(gridState)
        controller.scrollEvents.collect { scrollBy(it) }
    }
    // The root is the first folder flagged as root. When activeFolderId matches no folder the root
    // is opened instead, and with no root either, folder view falls back to the flat list of all
    // media.
    val root = state.folders.firstOrNull { it.root }
    val openFolder = state.folders.firstOrNull { it.id == state.activeFolderId } ?: root
    // Subfolders are the non-root folders whose parentId is the open folder's id; outside folder
    // view there are none.
    val folders = if (state.folderView && openFolder != null) {
        state.folders.filter { !it.root && it.parentId == openFolder.id }
    } else {
        emptyList()
    }
    // The folder's mediaIds keep their order. Ids whose media are not yet in state.media are
    // dropped by mapNotNull rather than shown as empty cells.
    val shown = if (state.folderView && openFolder != null) {
        val byId = state.media.associateBy { it.id }
        openFolder.mediaIds.mapNotNull(byId::get)
    } else {
        state.media
    }
    // A playlistId that matches no playlist gives null here, which turns the playlist filter off
    // instead of hiding everything.
    val playlist = state.playlists.firstOrNull { it.id == playlistId.value }
    // An item stays only when all three tests pass. The query is trimmed and matched
    // case-insensitively against title or name, so "  Cat " keeps "Black cat". Videos are whatever
    // is neither image nor audio, so audio appears only under All types. A playlist keeps items
    // that list its id or that appear among its items.
    val filtered = shown.filter { media ->
        (query.value.isBlank() || media.title.contains(query.value.trim(), ignoreCase = true) ||
            media.name.contains(query.value.trim(), ignoreCase = true)) &&
            when (mediaFilter.value) {
                "video" -> !media.isImage && !media.isAudio
                "image" -> media.isImage
                else -> true
            } &&
            (playlist == null || playlist.id in media.playlists || playlist.items.any { it.id == media.id })
    }
    // Paging runs only over the flat catalogue. The effect restarts whenever the filtered list
    // changes, and the flow emits the last laid-out cell's index each time that index changes. The
    // value -1, meaning no visible cell, is skipped before the load-more helper is called.
    if (!state.folderView) {
        val loadMore = LibraryLoadMoreLambda(filtered, controller, playlistId, query, mediaFilter)
        LaunchedEffect(gridState, filtered) {
            snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
                .collect { index -> if (index >= 0) loadMore(index) }
        }
    }

    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The title falls back to "Library" when no server is selected. Refresh is disabled while
        // a load is running.
        QuestHeader(state.selectedServer?.friendlyName ?: "Library", controller, showExit) {
            BorderlessButton(label = "Refresh", onClick = controller::refreshLibrary, enabled = !state.busy)
            BorderlessButton(label = "Settings", onClick = { controller.setSettingsVisible(!state.settingsVisible) }, selected = state.settingsVisible)
        }
        StatusLines(state)
        // Settings replace the filter bar, search field and grid entirely rather than sitting
        // above them.
        if (state.settingsVisible) {
            LibrarySettings(state, controller, keyboard)
        } else {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                BorderlessButton(label = "All media", onClick = { controller.setFolderView(false) }, selected = !state.folderView)
                BorderlessButton(label = "Folders", onClick = { controller.setFolderView(true) }, selected = state.folderView)
                Text("·", color = QuestMuted)
                // Each pair is a filter value and its label. The empty value is All types, which
                // the filter's else branch treats as no narrowing.
                for ((value, label) in listOf("" to "All types", "video" to "Videos", "image" to "Images")) {
                    BorderlessButton(label = label, onClick = { mediaFilter.value = value }, selected = mediaFilter.value == value)
                }
                Text("·", color = QuestMuted)
                BorderlessButton(label = "All playlists", onClick = { playlistId.value = "" }, selected = playlistId.value.isEmpty())
                for (item in state.playlists) {
                    BorderlessButton(label = "Playlist ${item.name}", onClick = { playlistId.value = item.id }, selected = playlistId.value == item.id)
                }
            }
            QuestTextField(
                value = query.value,
                onValueChange = { query.value = it },
                label = "Search",
                keyboard = keyboard,
                modifier = Modifier.fillMaxWidth(),
            )
            // The Up row is hidden at the root folder, including when an unknown activeFolderId
            // has fallen back to it.
            if (state.folderView && openFolder != null && openFolder != root) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SecondaryButton(label = "Up", onClick = controller::navigateBack)
                    Text(openFolder.name, style = SpatialTheme.typography.body1Strong)
                }
            }
            Text(
                buildString {
                    // For example "12 shown · 40 of 250 loaded". The shown count is the filtered
                    // media cells, not counting folders, while the loaded count is all fetched
                    // media against mediaTotal.
                    append("${filtered.size} shown · ${state.media.size} of ${state.mediaTotal} loaded")
                    if (state.loadingMore) append(" · loading more…")
                },
                style = SpatialTheme.typography.body2,
                color = QuestMuted,
            )
            if (state.busy) Text("Loading the library…", style = SpatialTheme.typography.body1)
            // The empty message needs both lists empty and no load running, so a folder that holds
            // only subfolders is not reported as empty.
            if (!state.busy && folders.isEmpty() && filtered.isEmpty()) Text("Nothing here.", style = SpatialTheme.typography.body1)
            val folderItem = LibraryGridFolderItemLambda(folders, controller)
            val mediaItem = LibraryGridMediaItemLambda(filtered, state, controller)
            // Adaptive columns fit as many cells of at least the density's width as the row
            // allows. At MEDIUM, a 900 dp grid with 10 dp spacing gets (900 + 10) / (200 + 10),
            // which is 4 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(
                    when (state.gridDensity) {
                        GridDensity.MEDIUM -> 200.dp
                    },
                ),
                state = gridState,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Folder cells come before media cells in the same grid. Each cell is keyed by its
                // folder id, spans one column and shares one content type with the other folders.
                items(
                    count = folders.size,
                    key = LibraryGridKeyLambda({ (it as LogicalFolder).id }, folders),
                    span = LibraryGridSpanLambda({ _, _ -> GridItemSpan(1) }, folders),
                    contentType = LibraryGridContentTypeLambda({ "folder" }, folders),
                ) { index -> folderItem(this, index) }
                // Media cells follow the folders, keyed by media id so the grid can keep item
                // positions as pages load. The index passed here counts from zero within filtered.
                items(
                    count = filtered.size,
                    key = LibraryGridItemKeyLambda({ (it as RemoteMedia).id }, filtered),
                    span = LibrarySpanLambda({ _, _ -> GridItemSpan(1) }, filtered),
                    contentType = LibraryContentTypeLambda(LibraryGridNullContentTypeLambda, filtered),
                ) { index -> mediaItem(this, index) }
            }
        }
    }
}

/** Grid density, quick resume, sign-out and forgetting the server. */
@Composable
private fun LibrarySettings(state: QuestUiState, controller: QuestController, keyboard: QuestKeyboardState) {
    // The typed PIN lives only in this card. It is cleared right after each attempt to turn quick
    // resume on, whatever the controller does with it.
    var pin by remember { mutableStateOf("") }
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Grid density", style = SpatialTheme.typography.body1Strong)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // There is one button per GridDensity entry, labelled from its name with only the
                // first letter in upper case, so MEDIUM shows as Medium.
                for (density in GridDensity.entries) {
                    BorderlessButton(
                        label = density.name.lowercase().replaceFirstChar(Char::uppercase),
                        onClick = { controller.setGridDensity(density) },
                        selected = state.gridDensity == density,
                    )
                }
            }
            Text("Quick resume", style = SpatialTheme.typography.body1Strong)
            // While quick resume is on, only the off switch shows; the PIN field and the on button
            // appear only while it is off.
            if (state.quickResumeEnabled) {
                Text("On: leaving the app locks it behind your PIN.", style = SpatialTheme.typography.body2, color = QuestMuted)
                SecondaryButton(label = "Turn off quick resume", onClick = controller::disableQuickResume)
            } else {
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    QuestTextField(
                        value = pin,
                        onValueChange = { pin = it },
                        label = "New PIN (4-8 digits)",
                        keyboard = keyboard,
                        modifier = Modifier.weight(1f),
                        numeric = true,
                    )
                    PrimaryButton(label = "Turn on quick resume", onClick = {
                        controller.enableQuickResume(pin)
                        pin = ""
                    })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SecondaryButton(label = "Sign out", onClick = controller::signOut)
                DestructiveButton(label = "Forget this server", onClick = controller::forgetServer)
                BorderlessButton(label = "Close settings", onClick = { controller.setSettingsVisible(false) })
            }
        }
    }
}
