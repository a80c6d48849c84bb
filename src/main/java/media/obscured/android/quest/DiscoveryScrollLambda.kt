/*
 * Turns a ScrollState into a suspending function; each invocation scrolls that state by the given
 * delta.
 */
package media.obscured.android.quest

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy

internal class DiscoveryScrollLambda(private val scroll: ScrollState) : suspend (Float) -> Unit {
    override suspend fun invoke(p1: Float): Unit {
        scroll.scrollBy(p1)
    }
}
