/*
 * Adapts a span function that works on media items to the index-based form that a lazy grid
 * expects. Each cell's width is then decided by its own media item.
 */
package media.obscured.android.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import media.obscured.android.data.RemoteMedia

internal class LibraryItemSpan(
    private val span: (LazyGridItemSpanScope, RemoteMedia) -> GridItemSpan,
    private val items: List<RemoteMedia>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed through unchanged.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
