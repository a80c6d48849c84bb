/*
 * Applies key to items[index], giving the grid an index-based key lookup.
 */
package media.obscured.android.ui

class LibraryGridKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
