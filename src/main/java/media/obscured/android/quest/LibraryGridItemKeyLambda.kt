/*
 * Turns a grid index into an item key by applying key to items at that index.
 */
package media.obscured.android.quest

internal class LibraryGridItemKeyLambda(private val key: Function1<Any?, Any>, private val items: List<Any?>) : Function1<Int, Any> {
    override operator fun invoke(p1: Int): Any = key(items[p1])
}
