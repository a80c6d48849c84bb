package media.obscured.android.data

import kotlinx.serialization.Serializable

/**
 * One page of the media catalogue; total is the server's count of all items.
 */
@Serializable
data class CataloguePage(
    val items: List<RemoteMedia> = emptyList(),
    val total: Int = 0,
)
