/*
 * Index-to-key adapter that looks up the item at the index and returns key of it.
 */
package media.obscured.android.quest

internal class LibraryGridKeyLambda(private val key: Function1<Any?, Any>, private val items: List<Any?>) : Function1<Int, Any> {
    override operator fun invoke(p1: Int): Any = key(items[p1])
}
