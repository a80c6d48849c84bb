/*
 * Function object that maps a RemoteMedia to its id field.
 */
package media.obscured.android.quest

import media.obscured.android.data.RemoteMedia

internal object RemoteMediaIdGetter : Function1<RemoteMedia, String> {
    override operator fun invoke(p1: RemoteMedia): String = p1.id
}
