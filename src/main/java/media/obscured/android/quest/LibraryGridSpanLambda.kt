/*
 * Adapts a per-item span function to the index-based form the lazy grid calls, fetching the item
 * from items before applying span.
 */
package media.obscured.android.quest

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class LibraryGridSpanLambda(private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>, private val items: List<Any?>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override operator fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan = span(p1, items[p2])
}
