/*
 * Suspending helper that fetches a remote media item's thumbnail bytes from the view model's
 * repository by id.
 */
package media.obscured.android.ui

import media.obscured.android.data.RemoteMedia

suspend fun AppViewModel.fetchRequestThumbnail(media: RemoteMedia): ByteArray = repository.thumbnail(media.id)
