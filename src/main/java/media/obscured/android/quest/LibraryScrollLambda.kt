/*
 * Suspending callback that scrolls the lazy grid state by the given pixel delta on each call.
 */
package media.obscured.android.quest

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState

internal class LibraryScrollLambda(private val gridState: LazyGridState) : suspend (Float) -> Unit {
    override suspend fun invoke(p1: Float): Unit {
        gridState.scrollBy(p1)
    }
}
