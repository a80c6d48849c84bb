/*
 * Fetches thumbnail bytes for a media item by its id, always passing 0 as the second argument.
 */
package media.obscured.android.quest

import media.obscured.android.data.RemoteMedia

internal suspend fun QuestController.thumbnailBytes(media: RemoteMedia): ByteArray =
    repository.thumbnail(media.id, 0)
