/*
 * Turns a grid index into the content type that the supplied function gives for that media item.
 */
package media.obscured.android.ui

import media.obscured.android.data.RemoteMedia

internal class LibraryItemContentType(
    private val contentType: (RemoteMedia) -> Any?,
    private val items: List<RemoteMedia>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
