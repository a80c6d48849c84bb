/*
 * Turns a grid index into the key derived from the media at that position.
 */
package media.obscured.android.ui

import media.obscured.android.data.RemoteMedia

internal class LibraryItemKey(
    private val key: (RemoteMedia) -> Any,
    private val items: List<RemoteMedia>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
