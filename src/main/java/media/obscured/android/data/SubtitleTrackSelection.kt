package media.obscured.android.data

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride

/**
 * Selects the side-loaded subtitle track [track] in the player, or turns text off when it is null.
 * The override is set once the player lists the track; the parameters are only replaced when they
 * change.
 */
internal fun Player.selectSubtitleTrack(track: ActiveSubtitleTrack?) {
    val parameters = trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_TEXT)
    parameters.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, track == null)
    if (track != null) {
        currentTracks.groups
            .firstOrNull { group ->
                group.type == C.TRACK_TYPE_TEXT && (0 until group.length).any { subtitleFormatMatches(group.getTrackFormat(it).id, track.metadata.id) }
            }
            ?.let { group ->
                val index = (0 until group.length).first { subtitleFormatMatches(group.getTrackFormat(it).id, track.metadata.id) }
                parameters.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
            }
    }
    val next = parameters.build()
    if (next != trackSelectionParameters) trackSelectionParameters = next
}

// Side-loaded tracks carry the configuration id, with a "N:" prefix per source.
private fun subtitleFormatMatches(formatId: String?, trackId: String): Boolean =
    formatId == trackId || formatId?.endsWith(":$trackId") == true
