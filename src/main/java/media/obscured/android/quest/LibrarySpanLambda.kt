/*
 * Adapts a span function that takes an item into the index-based span callback a lazy grid
 * expects. It looks up each index in the captured items list, so the list must match the grid's
 * item count.
 */
package media.obscured.android.quest

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class LibrarySpanLambda(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
