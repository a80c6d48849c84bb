/*
 * Maps a grid index to a content type by applying contentType to the item at that index.
 */
package media.obscured.android.quest

internal class LibraryGridContentTypeLambda(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override operator fun invoke(p1: Int): Any? = contentType(items[p1])
}
