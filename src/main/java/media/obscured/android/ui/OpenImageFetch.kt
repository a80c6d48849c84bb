/*
 * Suspending helper that fetches a remote media item's image bytes from the view model's
 * repository by id.
 */
package media.obscured.android.ui

import media.obscured.android.data.RemoteMedia

suspend fun AppViewModel.fetchOpenImage(media: RemoteMedia): ByteArray = repository.image(media.id)
