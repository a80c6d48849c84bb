/*
 * Draws the folder card for one grid cell by picking the LogicalFolder at the cell index.
 */
package media.obscured.android.quest

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import media.obscured.android.data.LogicalFolder

internal class LibraryGridFolderItemLambda(private val items: List<LogicalFolder>, private val controller: QuestController) {
    @Composable
    operator fun invoke(p1: LazyGridItemScope, p2: Int): Unit {
        val folder = items[p2]
        // Keying remember on controller reuses one OpenFolderReference across recompositions until
        // the controller changes.
        LogicalFolderCard(folder, remember(controller) { OpenFolderReference(controller) })
    }
}
