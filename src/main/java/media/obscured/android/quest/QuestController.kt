package media.obscured.android.quest

import android.graphics.Bitmap
import media.obscured.android.data.CataloguePage
import media.obscured.android.data.DiscoveryOutcome
import media.obscured.android.data.RemoteMedia

/**
 * @return the cached entry only when its playback revision is newer than the incoming one.
 */
fun preferNewestQuestPlaybackState(cached: RemoteMedia?, incoming: RemoteMedia): RemoteMedia {
    // Ties go to incoming: cached revision 5 with incoming 5 gives incoming, and incoming 4 gives
    // cached.
    return if (cached == null || incoming.playbackRevision >= cached.playbackRevision) {
        incoming
    } else {
        cached
    }
}

/**
 * @return the cached catalogue with each incoming item merged in by id, keeping the newest playback state.
 */
fun mergeQuestMediaPlaybackState(
    cached: List<RemoteMedia>,
    incoming: List<RemoteMedia>,
): List<RemoteMedia> {
    // Insertion order keeps cached items first; a replaced id keeps its position and new ids
    // append.
    val mergedById = cached.associateByTo(LinkedHashMap()) { it.id }
    for (media in incoming) {
        mergedById[media.id] = preferNewestQuestPlaybackState(mergedById[media.id], media)
    }
    return mergedById.values.toList()
}

/**
 * @return the immutable product of a catalogue append.
 */
fun appendQuestCataloguePage(
    state: QuestUiState,
    page: CataloguePage,
): QuestUiState {
    return state.copy(
        media = mergeQuestMediaPlaybackState(
            cached = state.media,
            incoming = page.items.filter { it.available },
        ),
        catalogueTotal = page.total,
        catalogueOffset = state.catalogueOffset + page.items.size,
    )
}

/**
 * @param rawIndex a preview frame index, clamped to 0..4.
 */
internal fun questPreviewKey(mediaId: String, rawIndex: Int): String =
    "$mediaId:${rawIndex.coerceIn(0, 4)}"

// Returns a copy with the key moved to the newest position, evicting the oldest entries beyond the maximum.
private fun boundedQuestBitmaps(
    current: Map<String, Bitmap>,
    key: String,
    value: Bitmap,
    maximum: Int = 180,
): Map<String, Bitmap> {
    val bounded = LinkedHashMap(current)
    // Removal is needed because put on an existing LinkedHashMap key keeps its old position.
    bounded.remove(key)
    bounded.put(key, value)
    // Evicts from the front, the least recently put keys.
    while (bounded.size > maximum) bounded.remove(bounded.keys.first())
    return bounded
}

private fun discoveryMessage(outcome: DiscoveryOutcome, found: Boolean): String {
    if (found) return "Choose a server to continue."
    return when (outcome) {
        DiscoveryOutcome.NETWORK_INTERFACE_UNAVAILABLE -> {
            "No private Wi-Fi or Ethernet interface is available. Connect to the host LAN, then retry or use Manual IP."
        }
        DiscoveryOutcome.ADVERTISEMENT_UNREACHABLE -> {
            "A server advertised but could not be reached. Check routing, VPN and Server Mode, then retry."
        }
        DiscoveryOutcome.TLS_OR_TRUST_FAILURE -> {
            "A server was found but its TLS identity could not be verified. Review the saved host identity."
        }
        else -> {
            "No current server advertisement was received. Check that both devices share the same LAN, then retry or use Manual IP."
        }
    }
}
