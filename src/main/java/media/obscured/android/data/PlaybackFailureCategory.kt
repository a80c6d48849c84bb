/*
 * Enumerates twelve categories for classifying playback failures, spanning network, session,
 * authentication, media, decoder, server, TLS and user-cancel causes.
 */
package media.obscured.android.data

enum class PlaybackFailureCategory {
    RECOVERABLE_NETWORK_INTERRUPTION,
    PLAYBACK_SESSION_EXPIRED,
    AUTHENTICATION_EXPIRED,
    MEDIA_CORRUPT_OR_UNREADABLE,
    UNSUPPORTED_MEDIA,
    CONVERTED_STREAM_LINEAR_ONLY,
    DECODER_INITIALIZATION_FAILED,
    SERVER_UNAVAILABLE,
    SERVER_LOCKED,
    TLS_FAILURE,
    USER_CANCELLED,
    UNKNOWN_PLAYBACK_FAILURE,
}
