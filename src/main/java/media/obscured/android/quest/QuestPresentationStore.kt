/*
 * Persists one presentation per media item in private shared preferences. The key is a SHA-256 hex
 * digest of the server id, media id and content identity. save commits synchronously and returns
 * whether the write succeeded. load returns null when nothing is stored or the stored value fails
 * to parse.
 */
package media.obscured.android.quest

import android.content.Context
import java.security.MessageDigest
import media.obscured.android.data.RemoteMedia

internal class QuestPresentationStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "quest_presentation_v1",
        Context.MODE_PRIVATE,
    )

    fun load(serverId: String, media: RemoteMedia): QuestPresentation? =
        QuestPresentation.fromStored(preferences.getString(media.key(serverId), null))

    fun save(serverId: String, media: RemoteMedia, presentation: QuestPresentation): Boolean =
        preferences.edit().putString(media.key(serverId), presentation.storedValue()).commit()

    private fun RemoteMedia.key(serverId: String): String {
        val raw = "$serverId:$id:$contentIdentity"
        return MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
