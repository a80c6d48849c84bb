package media.obscured.android.data

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource

/**
 * The facts of a playback failure that classification reads: the HTTP status and server error
 * code of an API or stream response, the player's error code name, and the cause chain's class
 * names.
 */
fun playbackFailureSignal(error: Throwable): PlaybackFailureSignal {
    val chain = generateSequence(error) { it.cause }.take(12).toList()
    val api = chain.filterIsInstance<ApiException>().firstOrNull()
    val httpStatus = api?.status
        ?: chain.filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()?.responseCode
        ?: 0
    return PlaybackFailureSignal(
        httpStatus = httpStatus,
        serverCode = api?.code.orEmpty(),
        playerErrorCode = chain.filterIsInstance<PlaybackException>().firstOrNull()?.errorCodeName.orEmpty(),
        causeNames = chain.map { it.javaClass.simpleName },
    )
}

fun classifyPlaybackFailure(signal: PlaybackFailureSignal): PlaybackFailureCategory {
    val causes = signal.causeNames
    val player = signal.playerErrorCode
    return when {
        causes.any { it.endsWith("CancellationException") } -> PlaybackFailureCategory.USER_CANCELLED
        signal.httpStatus == 401 || "AuthenticationExpiredException" in causes ->
            PlaybackFailureCategory.AUTHENTICATION_EXPIRED
        signal.serverCode == "server_locked" || signal.httpStatus == 423 -> PlaybackFailureCategory.SERVER_LOCKED
        signal.serverCode == "playback_session_expired" || signal.httpStatus == 404 || signal.httpStatus == 410 ->
            PlaybackFailureCategory.PLAYBACK_SESSION_EXPIRED
        // A converted stream cannot serve the requested range, so it plays only from the start.
        signal.httpStatus == 416 -> PlaybackFailureCategory.CONVERTED_STREAM_LINEAR_ONLY
        signal.serverCode == "server_unavailable" || signal.httpStatus >= 500 -> PlaybackFailureCategory.SERVER_UNAVAILABLE
        signal.httpStatus == 415 || signal.serverCode == "unsupported_media" ||
            player in UNSUPPORTED_PLAYER_ERRORS -> PlaybackFailureCategory.UNSUPPORTED_MEDIA
        "DecoderInitializationException" in causes || player in DECODER_PLAYER_ERRORS ->
            PlaybackFailureCategory.DECODER_INITIALIZATION_FAILED
        signal.serverCode == "media_unavailable" || player in CORRUPT_PLAYER_ERRORS ->
            PlaybackFailureCategory.MEDIA_CORRUPT_OR_UNREADABLE
        causes.any { it in TLS_CAUSES } -> PlaybackFailureCategory.TLS_FAILURE
        player.startsWith("ERROR_CODE_IO_") || causes.any { it in NETWORK_CAUSES } ->
            PlaybackFailureCategory.RECOVERABLE_NETWORK_INTERRUPTION
        else -> PlaybackFailureCategory.UNKNOWN_PLAYBACK_FAILURE
    }
}

fun playbackFailureMessage(category: PlaybackFailureCategory): String = when (category) {
    PlaybackFailureCategory.RECOVERABLE_NETWORK_INTERRUPTION -> "The connection to the server was interrupted."
    PlaybackFailureCategory.PLAYBACK_SESSION_EXPIRED -> "The playback session ended on the server."
    PlaybackFailureCategory.AUTHENTICATION_EXPIRED -> "Your session expired. Sign in again to continue."
    PlaybackFailureCategory.MEDIA_CORRUPT_OR_UNREADABLE -> "This media file could not be read."
    PlaybackFailureCategory.UNSUPPORTED_MEDIA -> "This media format is not supported on this device."
    PlaybackFailureCategory.CONVERTED_STREAM_LINEAR_ONLY -> "This converted stream can only play from the beginning."
    PlaybackFailureCategory.DECODER_INITIALIZATION_FAILED -> "The video decoder could not be started."
    PlaybackFailureCategory.SERVER_UNAVAILABLE -> "The server is not available right now."
    PlaybackFailureCategory.SERVER_LOCKED -> "The server is locked."
    PlaybackFailureCategory.TLS_FAILURE -> "The server's secure identity could not be verified."
    PlaybackFailureCategory.USER_CANCELLED -> "Playback was stopped."
    PlaybackFailureCategory.UNKNOWN_PLAYBACK_FAILURE -> "Playback failed."
}

/** Failures that an automatic reconnect (heartbeat or a new playback session) can repair. */
fun playbackFailureCanReconnect(category: PlaybackFailureCategory): Boolean = category in setOf(
    PlaybackFailureCategory.RECOVERABLE_NETWORK_INTERRUPTION,
    PlaybackFailureCategory.PLAYBACK_SESSION_EXPIRED,
    PlaybackFailureCategory.SERVER_UNAVAILABLE,
)

/** Failures after which a manual retry from the same position can succeed; none without a category. */
fun playbackFailureCanRetry(category: PlaybackFailureCategory?): Boolean = category != null && (
    playbackFailureCanReconnect(category) ||
        category == PlaybackFailureCategory.DECODER_INITIALIZATION_FAILED ||
        category == PlaybackFailureCategory.UNKNOWN_PLAYBACK_FAILURE
    )

private val UNSUPPORTED_PLAYER_ERRORS = setOf(
    "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED",
    "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED",
    "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED",
    "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES",
)
private val DECODER_PLAYER_ERRORS = setOf("ERROR_CODE_DECODER_INIT_FAILED", "ERROR_CODE_DECODER_QUERY_FAILED")
private val CORRUPT_PLAYER_ERRORS = setOf(
    "ERROR_CODE_PARSING_CONTAINER_MALFORMED",
    "ERROR_CODE_PARSING_MANIFEST_MALFORMED",
    "ERROR_CODE_DECODING_FAILED",
    "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE",
)
private val TLS_CAUSES = setOf(
    "SSLException",
    "SSLHandshakeException",
    "SSLPeerUnverifiedException",
    "SSLProtocolException",
    "CertificateException",
)
private val NETWORK_CAUSES = setOf(
    "SocketTimeoutException",
    "SocketException",
    "ConnectException",
    "UnknownHostException",
    "NoRouteToHostException",
    "EOFException",
    "InterruptedIOException",
    "HttpDataSourceException",
)
