/*
 * Fetches the full image bytes for a media item from the repository, by its id.
 */
package media.obscured.android.quest

import media.obscured.android.data.RemoteMedia

internal suspend fun QuestController.imageBytes(media: RemoteMedia): ByteArray =
    repository.image(media.id)
