/*
 * Covers three steps of playback failure handling. playbackFailureSignal reduces a thrown error to
 * a PlaybackFailureSignal: an HTTP status, a server code, the name of the player error code, and
 * the simple class names along the cause chain. classifyPlaybackFailure maps a signal to one
 * PlaybackFailureCategory by a fixed precedence. playbackFailureCanReconnect and
 * playbackFailureCanRetry then decide which categories offer those actions, and the tests compare
 * whole sets of categories, so a category added to or dropped from either rule fails them.
 */
package media.obscured.android.data

import android.net.Uri
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import java.io.IOException
import media.obscured.android.data.PlaybackFailureCategory.AUTHENTICATION_EXPIRED
import media.obscured.android.data.PlaybackFailureCategory.CONVERTED_STREAM_LINEAR_ONLY
import media.obscured.android.data.PlaybackFailureCategory.DECODER_INITIALIZATION_FAILED
import media.obscured.android.data.PlaybackFailureCategory.MEDIA_CORRUPT_OR_UNREADABLE
import media.obscured.android.data.PlaybackFailureCategory.PLAYBACK_SESSION_EXPIRED
import media.obscured.android.data.PlaybackFailureCategory.RECOVERABLE_NETWORK_INTERRUPTION
import media.obscured.android.data.PlaybackFailureCategory.SERVER_LOCKED
import media.obscured.android.data.PlaybackFailureCategory.SERVER_UNAVAILABLE
import media.obscured.android.data.PlaybackFailureCategory.TLS_FAILURE
import media.obscured.android.data.PlaybackFailureCategory.UNKNOWN_PLAYBACK_FAILURE
import media.obscured.android.data.PlaybackFailureCategory.UNSUPPORTED_MEDIA
import media.obscured.android.data.PlaybackFailureCategory.USER_CANCELLED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A playback failure is read from its cause chain, classified, and offered reconnect or retry by its class. */
@RunWith(RobolectricTestRunner::class)
class PlaybackFailureClassificationTest {
    @Test
    fun readsTheSignalFromTheCauseChain() {
        // The ApiException sits one level down as the cause, and its status and server code are
        // still found. The player's integer error code is reported by its constant's name.
        val expired = PlaybackException("stream", ApiException(410, "playback_session_expired", "gone"), PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        // causeNames holds simple class names, outermost first.
        assertEquals(
            PlaybackFailureSignal(410, "playback_session_expired", "ERROR_CODE_IO_BAD_HTTP_STATUS", listOf("PlaybackException", "ApiException")),
            playbackFailureSignal(expired),
        )
        // A media3 bad-status exception wrapped in a plain IOException: its 416 is still found by
        // walking the causes.
        val range = HttpDataSource.InvalidResponseCodeException(416, null, null, emptyMap(), DataSpec(Uri.EMPTY), ByteArray(0))
        assertEquals(416, playbackFailureSignal(IOException(range)).httpStatus)
    }

    @Test
    fun classifiesInOrderOfPrecedence() {
        val network = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
        // Ordered by precedence. Some cases carry a field that a later rule would match: a
        // cancellation cause outranks 401, 401 outranks the server_locked code, 503 outranks an
        // unsupported-format player code, and an SSLHandshakeException cause outranks the
        // network-connection code. Among the rest, 423, 404 and 416 map to their own categories. A
        // signal matching no rule, here an IllegalStateException alone, is
        // UNKNOWN_PLAYBACK_FAILURE.
        val cases = listOf(
            PlaybackFailureSignal(401, causeNames = listOf("JobCancellationException")) to USER_CANCELLED,
            PlaybackFailureSignal(401, serverCode = "server_locked") to AUTHENTICATION_EXPIRED,
            PlaybackFailureSignal(423) to SERVER_LOCKED,
            PlaybackFailureSignal(404) to PLAYBACK_SESSION_EXPIRED,
            PlaybackFailureSignal(416) to CONVERTED_STREAM_LINEAR_ONLY,
            PlaybackFailureSignal(503, playerErrorCode = "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED") to SERVER_UNAVAILABLE,
            PlaybackFailureSignal(playerErrorCode = "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED") to UNSUPPORTED_MEDIA,
            PlaybackFailureSignal(causeNames = listOf("DecoderInitializationException")) to DECODER_INITIALIZATION_FAILED,
            PlaybackFailureSignal(playerErrorCode = "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE") to MEDIA_CORRUPT_OR_UNREADABLE,
            PlaybackFailureSignal(playerErrorCode = network, causeNames = listOf("SSLHandshakeException")) to TLS_FAILURE,
            PlaybackFailureSignal(playerErrorCode = network) to RECOVERABLE_NETWORK_INTERRUPTION,
            PlaybackFailureSignal(causeNames = listOf("IllegalStateException")) to UNKNOWN_PLAYBACK_FAILURE,
        )
        // The signal's text is the message, so a failure names the case that was misclassified.
        for ((signal, category) in cases) assertEquals(signal.toString(), category, classifyPlaybackFailure(signal))
    }

    @Test
    fun offersReconnectAndRetryOnlyWhereTheyCanHelp() {
        // Exactly these three categories may reconnect, compared as a set over every entry of the
        // enum.
        val reconnectable = setOf(RECOVERABLE_NETWORK_INTERRUPTION, PLAYBACK_SESSION_EXPIRED, SERVER_UNAVAILABLE)
        assertEquals(reconnectable, PlaybackFailureCategory.entries.filter(::playbackFailureCanReconnect).toSet())
        // Retry is offered for every reconnectable category, plus decoder initialization failures
        // and unknown failures, and for no other category.
        assertEquals(
            reconnectable + DECODER_INITIALIZATION_FAILED + UNKNOWN_PLAYBACK_FAILURE,
            PlaybackFailureCategory.entries.filter(::playbackFailureCanRetry).toSet(),
        )
        // playbackFailureCanRetry also accepts null and offers no retry for it.
        assertFalse(playbackFailureCanRetry(null))
    }
}
