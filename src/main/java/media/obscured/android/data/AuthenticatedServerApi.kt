/*
 * Wraps one pinned-TLS server endpoint behind a bearer-token session and exposes typed calls for
 * login, device pairing, headset reconnect, catalogue browsing, media bytes, markers, saved
 * sessions, skip scenes and playback. Every login path clears the old session, posts JSON, and
 * then passes the reply to establishSession, which validates it and sets the token, activity
 * lease, device id and library scope together. Each protected call builds its request through
 * authorizedRequest, which gets the token from currentAccessToken; that step clears the whole
 * session and throws once the lease can no longer be used. Most calls run through executeJson on
 * the IO dispatcher. pollPairing and image read their responses directly so they can map status
 * codes and content types themselves.
 */
package media.obscured.android.data

import android.os.SystemClock
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal class AuthenticatedServerApi(
    val endpoint: ServerEndpoint,
    internal val diagnostics: DiagnosticsStore,
    internal val authenticationTimeoutMillis: Long = 12_000,
    private val proxy: Proxy? = null,
) {
    /**
     * The trust manager is built from the endpoint's SPKI pin and handed to the shared client.
     * Every request made through this class, and the playback client derived from it, goes over
     * that connection setup.
     */
    private val trustManager = PinnedTrustManager(endpoint.spkiPin)
    internal val client = secureServerClient(diagnostics, trustManager, proxy)

    /**
     * Volatile because the token is written by login and clear paths and read by requests that run
     * on IO dispatcher threads. A null value means no session.
     */
    @Volatile
    private var accessToken: String? = null
    /**
     * The lease uses SystemClock.elapsedRealtime, a monotonic clock, so changing the wall clock
     * neither extends nor cuts short a session.
     */
    internal val sessionActivityLease = SessionActivityLease()
    /**
     * Set to true when a session is established and back to false by clearSession.
     */
    internal val firstProtectedRequestPending = AtomicBoolean(false)

    @Volatile
    private var sessionDeviceId: String? = null

    @Volatile
    private var sessionLibraryScope: LibraryScope? = null

    /**
     * A session needs both a token and a lease that is still usable right now. If only a stale
     * token remains, this returns false without clearing anything.
     */
    fun hasAuthenticatedSession(): Boolean = accessToken != null && sessionActivityLease.canUse(SystemClock.elapsedRealtime())

    suspend fun authenticate(
        password: String,
        deviceId: String,
        deviceName: String,
    ) {
        // The password is passed again beside the prepared request so the private overload can
        // record whether it is present and how long it is, without reading it back out of the
        // request.
        authenticate(prepareLoginRequest(password, deviceId, deviceName), password)
    }

    internal suspend fun authenticateHeadset(
        password: String,
        deviceId: String,
        deviceName: String,
        capabilities: DecodeCapabilities,
    ) {
        // The same login endpoint is used with the client type fixed to "headset" and the decode
        // capabilities included, so the server can tell this client from the default one.
        authenticate(
            LoginRequest(
                password = password,
                deviceId = deviceId,
                deviceName = deviceName,
                clientType = "headset",
                decodeCapabilities = capabilities,
            ),
            password,
        )
    }

    private suspend fun authenticate(input: LoginRequest, password: String) {
        // The old session is cleared before any network work. A failed or throwing login therefore
        // never leaves the previous token usable.
        clearSession()
        diagnostics.record(
            "Authentication",
            "Attempt",
            mapOf("serverId" to endpoint.serverId, "platform" to "android", "clientType" to input.clientType),
        )
        diagnostics.record(
            "Authentication",
            "RequestPrepared",
            mapOf(
                "serverId" to endpoint.serverId,
                "platform" to "android",
                "clientType" to input.clientType,
                "passwordPresent" to password.isNotEmpty(),
                "passwordLength" to password.length,
                "passwordNormalization" to "none",
                "passwordEncoding" to "UTF-8 JSON string",
                "deviceIdValid" to input.deviceId.matches(Regex("^[0-9a-f]{32}$")),
                "deviceNameLength" to input.deviceName.length,
                "contentType" to JSON_MEDIA_TYPE.toString(),
                "payloadSchemaVersion" to 1,
            ),
        )
        // The try block only adds a diagnostics record for TLS verification failures. Every error,
        // TLS or not, is rethrown unchanged.
        val created = try {
            val request = Request.Builder()
                .url("${endpoint.baseUrl}/api/v1/auth/login")
                .header("Accept", "application/json")
                .post(strictJsonRequestBody(strictJson.encodeToString(input)))
                .build()
            executeJson<SessionCreated>(request, authenticationRoute = true)
        } catch (error: Exception) {
            if (error.isTlsVerificationFailure()) {
                diagnostics.record("Authentication", "Failed", mapOf("reason" to "TlsVerification"))
            }
            throw error
        }
        // The device id comes from the request, not from the response. That stored id is what
        // later session validation compares the server's answer against.
        establishSession(created, input.deviceId)
        diagnostics.record(
            "Authentication",
            "Succeeded",
            mapOf("expiresInSeconds" to created.expiresInSeconds, "libraryScope" to created.libraryScope.name),
        )
    }

    /**
     * This does not touch the current session or send a token. Pairing begins unauthenticated and
     * only creates a session once pollPairing sees approval.
     */
    suspend fun startPairing(
        deviceId: String,
        deviceName: String,
        capabilities: DecodeCapabilities,
    ): PairingStarted {
        val request = Request.Builder()
            .url("${endpoint.baseUrl}/api/v1/auth/pairing")
            .header("Accept", "application/json")
            .post(
                strictJsonRequestBody(
                    strictJson.encodeToString(
                        PairingStartRequest(
                            deviceId = deviceId,
                            deviceName = deviceName,
                            decodeCapabilities = capabilities,
                        ),
                    ),
                ),
            )
            .build()
        return executeJson<PairingStarted>(request, authenticationRoute = true)
    }

    /**
     * The response is read here directly rather than through executeJson, because 202, 403 and 410
     * are normal poll outcomes, not errors. The body is read with a 262,144-byte (256 KiB) bound
     * before decoding.
     */
    suspend fun pollPairing(pairingId: String, deviceId: String): PairingPollResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${endpoint.baseUrl}/api/v1/auth/pairing/status")
            .header("Accept", "application/json")
            .post(strictJsonRequestBody(strictJson.encodeToString(PairingPollRequest(pairingId, deviceId))))
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.byteStream().readBounded(262_144)
            when (response.code) {
                // Pending returns the interval the server asks the caller to wait before polling
                // again.
                202 -> PairingPollResult.Pending(
                    responseJson.decodeFromString<PairingPending>(body.decodeToString()).intervalSeconds,
                )

                200 -> {
                    val session = responseJson.decodeFromString<SessionCreated>(body.decodeToString())
                    // Both the access token and the trust credential must be exactly 64 lowercase
                    // hex characters. The message lambda throws ApiException(401) itself, so a
                    // malformed approval surfaces as that exception before any session is
                    // established.
                    require(
                        session.accessToken?.matches(Regex("^[0-9a-f]{64}$")) == true &&
                            session.trustCredential?.matches(Regex("^[0-9a-f]{64}$")) == true,
                    ) {
                        throw ApiException(401, "request_failed", "Pairing did not create valid device trust.")
                    }
                    establishSession(session, deviceId)
                    diagnostics.record(
                        "Authentication",
                        "PairingSucceeded",
                        mapOf("expiresInSeconds" to session.expiresInSeconds),
                    )
                    PairingPollResult.Approved(session)
                }

                403 -> PairingPollResult.Denied
                410 -> PairingPollResult.Expired
                else -> {
                    // If the error body is not valid ErrorResponse JSON, a default ErrorResponse
                    // is used. The thrown ApiException always carries the real HTTP status.
                    val error = runCatching {
                        responseJson.decodeFromString<ErrorResponse>(body.decodeToString())
                    }.getOrDefault(ErrorResponse())
                    throw ApiException(response.code, error.code, error.error)
                }
            }
        }
    }

    suspend fun reconnectHeadset(
        deviceId: String,
        deviceName: String,
        trustCredential: String,
        capabilities: DecodeCapabilities,
    ) {
        // Clearing first means a rejected trust credential leaves the client with no session
        // rather than an older one.
        clearSession()
        val request = Request.Builder()
            .url("${endpoint.baseUrl}/api/v1/auth/refresh")
            .header("Accept", "application/json")
            .post(
                strictJsonRequestBody(
                    strictJson.encodeToString(
                        TrustedReconnectRequest(
                            deviceId = deviceId,
                            deviceName = deviceName,
                            trustCredential = trustCredential,
                            decodeCapabilities = capabilities,
                        ),
                    ),
                ),
            )
            .build()
        val session = executeJson<SessionCreated>(request, authenticationRoute = true)
        establishSession(session, deviceId)
        diagnostics.record(
            "Authentication",
            "TrustedReconnectSucceeded",
            mapOf("expiresInSeconds" to session.expiresInSeconds),
        )
    }

    /**
     * Fetches pages of 100 until the offset reaches the server's total, a page comes back empty,
     * or 5,000 items have been gathered. Example: total 250 gives pages of 100, 100 and 50, then
     * offset 250 stops the loop. The cap is checked before each request, so 4,950 items plus one
     * more page ends at 5,050.
     */
    suspend fun catalogue(): List<RemoteMedia> {
        diagnostics.record("Catalogue", "RequestStarted")
        val items = mutableListOf<RemoteMedia>()
        var offset = 0
        // Starting at Int.MAX_VALUE lets the first request go out before any total is known. Each
        // page then replaces it.
        var total = Int.MAX_VALUE
        while (offset < total && items.size < 5_000) {
            val request = authorizedRequest("/api/v1/media?offset=$offset&limit=100")
            val page = executeJson<CataloguePage>(request)
            // A negative total is treated as 0, which ends the loop after the current page.
            total = page.total.coerceAtLeast(0)
            // An empty page stops the loop even when total says more remain, so a total that never
            // shrinks cannot cause endless requests.
            if (page.items.isEmpty()) break
            items += page.items
            offset += page.items.size
        }
        diagnostics.record(
            "Catalogue",
            "RequestCompleted",
            mapOf("itemCount" to items.size, "serverTotal" to total),
        )
        return items
    }

    /**
     * Bad arguments are clamped, not rejected. An offset of -5 becomes 0, a limit of 0 becomes 1
     * and a limit of 500 becomes 100.
     */
    suspend fun cataloguePage(offset: Int, limit: Int = 60): CataloguePage {
        val request = authorizedRequest(
            "/api/v1/media?offset=${offset.coerceAtLeast(0)}&limit=${limit.coerceIn(1, 100)}",
        )
        return executeJson<CataloguePage>(request)
    }

    suspend fun logicalFolders(): LogicalFolderTree {
        val request = authorizedRequest("/api/v1/folders")
        return executeJson<LogicalFolderTree>(request)
    }

    suspend fun playlists(): List<RemotePlaylist> {
        val request = authorizedRequest("/api/v1/playlists")
        return executeJson<RemotePlaylistCollection>(request).items
    }

    /**
     * Runs proxyPreviewFrame on the IO dispatcher. Note that it takes the frame index first and
     * the media id second.
     */
    suspend fun thumbnail(mediaId: String, frameIndex: Int = 0): ByteArray = withContext(Dispatchers.IO) {
        proxyPreviewFrame(frameIndex, mediaId)
    }

    suspend fun image(mediaId: String): ByteArray = withContext(Dispatchers.IO) {
        diagnostics.record("Image", "RequestStarted", mapOf("mediaId" to mediaId))
        // This uses the raw client call instead of executeJson because the success body is image
        // bytes, not JSON.
        client.newCall(authorizedRequest("/api/v1/media/$mediaId/content")).execute().use { response ->
            if (!response.isSuccessful) {
                val errorBody = response.body?.byteStream().readBounded(262_144)
                val error = runCatching {
                    responseJson.decodeFromString<ErrorResponse>(errorBody.decodeToString())
                }.getOrElse { ErrorResponse(code = "not_found", error = "Image unavailable") }
                // A 401 ends the local session and turns into AuthenticationExpiredException, so
                // callers handle it like any other expired session rather than as a generic
                // ApiException.
                if (response.code == 401) {
                    clearSession()
                    throw AuthenticationExpiredException()
                }
                throw ApiException(response.code, error.code, error.error)
            }
            // Parameters and case are stripped before the check. "image/PNG; q=1" becomes
            // "image/png" and passes, while a missing header becomes an empty string and fails.
            val mime = response.header("Content-Type").orEmpty().substringBefore(';').trim().lowercase()
            if (mime !in setOf("image/jpeg", "image/png")) {
                throw IOException("Unexpected image response type")
            }
            // Image bodies get a much larger bound than JSON replies: 128 MiB. Activity is
            // recorded only after the full body has been read.
            val bytes = response.body?.byteStream().readBounded(128 * 1024 * 1024)
            sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            diagnostics.record(
                "Image",
                "RequestCompleted",
                mapOf("mediaId" to mediaId, "mimeType" to mime, "byteCount" to bytes.size),
            )
            bytes
        }
    }

    /** Returns false when the session is rejected, does not match the established identity, or
     * cannot be checked. Only an authentication rejection clears the local session. */
    suspend fun validateSession(): Boolean = runCatching {
        val request = authorizedRequest("/api/v1/auth/session")
        val session = executeJson<AuthenticatedSession>(request)
        // Connected alone is not enough. The server's device id and library scope must also equal
        // the values stored by establishSession, so a session swapped to another device or scope
        // counts as invalid.
        session.connected &&
            session.deviceId == sessionDeviceId &&
            session.libraryScope == sessionLibraryScope
    }.getOrElse { error ->
        if (error is AuthenticationExpiredException) {
            clearSession()
        }
        false
    }

    /** Revalidates the session identity created by login. A mismatch throws without clearing
     * the session. */
    suspend fun validateSessionForResume(): Boolean = try {
        val request = authorizedRequest("/api/v1/auth/session")
        val session = executeJson<AuthenticatedSession>(request)
        // check throws IllegalStateException on a mismatch. That exception, and any failure other
        // than an expired session, is passed to the caller instead of returning false.
        check(session.deviceId == sessionDeviceId && session.libraryScope == sessionLibraryScope) {
            "Session identity mismatch"
        }
        session.connected
    } catch (error: AuthenticationExpiredException) {
        clearSession()
        false
    }

    suspend fun savedMoments(mediaId: String): SavedMoments {
        val request = authorizedRequest("/api/v1/media/$mediaId/moments")
        return executeJson(request)
    }

    /**
     * An empty name is sent as-is in the marker request, since this method adds no default name of
     * its own.
     */
    suspend fun addMarker(mediaId: String, positionMs: Long, name: String = ""): MediaMarker {
        val request = authorizedRequest(
            "/api/v1/media/$mediaId/markers",
            method = "POST",
            jsonBody = strictJson.encodeToString(MarkerCreateRequest(positionMs, name)),
        )
        return executeJson(request)
    }

    suspend fun renameMarker(mediaId: String, markerId: String, name: String): MediaMarker {
        val request = authorizedRequest(
            "/api/v1/media/$mediaId/markers/$markerId",
            method = "PATCH",
            jsonBody = strictJson.encodeToString(NameUpdateRequest(name)),
        )
        return executeJson(request)
    }

    suspend fun deleteMarker(mediaId: String, markerId: String) {
        val request = authorizedRequest("/api/v1/media/$mediaId/markers/$markerId", method = "DELETE")
        // Unit is used as the decode target for DELETE calls whose replies are not needed. The
        // call still fails through executeJson if the server reports an error.
        executeJson<Unit>(request)
    }

    suspend fun savePlaybackSession(
        mediaId: String,
        input: SavePlaybackSessionRequest,
    ): SavedPlaybackSession {
        val request = authorizedRequest(
            "/api/v1/media/$mediaId/saved-sessions",
            method = "POST",
            jsonBody = strictJson.encodeToString(input),
        )
        return executeJson(request)
    }

    suspend fun renamePlaybackSession(
        mediaId: String,
        sessionId: String,
        name: String,
    ): SavedPlaybackSession {
        val request = authorizedRequest(
            "/api/v1/media/$mediaId/saved-sessions/$sessionId",
            method = "PATCH",
            jsonBody = strictJson.encodeToString(NameUpdateRequest(name)),
        )
        return executeJson(request)
    }

    suspend fun deletePlaybackSession(mediaId: String, sessionId: String) {
        val request = authorizedRequest("/api/v1/media/$mediaId/saved-sessions/$sessionId", method = "DELETE")
        executeJson<Unit>(request)
    }

    suspend fun addSkipScene(mediaId: String, input: SkipSceneRequest): MediaSkipScene {
        val request = authorizedRequest(
            "/api/v1/media/$mediaId/skip-scenes",
            method = "POST",
            jsonBody = strictJson.encodeToString(input),
        )
        return executeJson(request)
    }

    suspend fun updateSkipScene(
        mediaId: String,
        sceneId: String,
        input: SkipSceneRequest,
    ): MediaSkipScene {
        val request = authorizedRequest(
            "/api/v1/media/$mediaId/skip-scenes/$sceneId",
            method = "PATCH",
            jsonBody = strictJson.encodeToString(input),
        )
        return executeJson(request)
    }

    suspend fun deleteSkipScene(mediaId: String, sceneId: String) {
        val request = authorizedRequest(
            "/api/v1/media/$mediaId/skip-scenes/$sceneId", method = "DELETE",
        )
        executeJson<Unit>(request)
    }

    /**
     * The playback grant is created first. Subtitle URLs are then built under the returned
     * playbackId, not under the media id.
     */
    suspend fun createPlayback(media: RemoteMedia): ActivePlayback {
        val request = authorizedRequest(
            "/api/v1/playback-sessions",
            method = "POST",
            jsonBody = strictJson.encodeToString(PlaybackRequest(media.id)),
        )
        val response = executeJson<PlaybackCreated>(request)
        // Subtitle lookup is optional. Any failure, an expired session included, yields an empty
        // list so a playback grant that was already created is still returned.
        val subtitles = try {
            val subtitleApi = authorizedRequest("/api/v1/media/${media.id}/subtitles")
            executeJson<SubtitleTrackList>(subtitleApi)
                .items
                .filter { it.available && it.servedFormat.equals("vtt", ignoreCase = true) }
                .map {
                    ActiveSubtitleTrack(
                        it,
                        "${endpoint.baseUrl}/api/v1/playback-sessions/${response.playbackId}/subtitles/${it.id}",
                    )
                }
        } catch (error: Exception) {
            emptyList()
        }
        diagnostics.record(
            "Playback",
            "GrantCreated",
            mapOf("mediaId" to media.id, "playbackId" to response.playbackId),
        )
        return ActivePlayback(
            playbackId = response.playbackId,
            streamUrl = "${endpoint.baseUrl}${response.streamPath}",
            mimeType = response.mimeType,
            media = media,
            subtitles = subtitles,
            seekable = response.seekable,
            deliveryMode = response.deliveryMode,
        )
    }

    suspend fun heartbeat(playbackId: String, active: Boolean = true) {
        val request = authorizedRequest(
            "/api/v1/playback-sessions/$playbackId/heartbeat",
            method = "POST",
            jsonBody = strictJson.encodeToString(PlaybackHeartbeatRequest(active)),
        )
        // The reply is decoded as PlaybackStatus, which makes a malformed reply throw, but the
        // value is not returned.
        executeJson<PlaybackStatus>(request)
    }

    suspend fun beginPlaybackHistory(
        mediaId: String,
        startFromBeginning: Boolean = false,
    ): PlaybackCheckpoint {
        val request = authorizedRequest(
            "/api/v1/media/$mediaId/playback/start",
            method = "POST",
            jsonBody = strictJson.encodeToString(
                PlaybackHistoryStartRequest(startFromBeginning = startFromBeginning),
            ),
        )
        return executeJson(request)
    }

    suspend fun checkpointPlayback(
        mediaId: String,
        update: PlaybackUpdate,
    ): PlaybackCheckpoint {
        val request = authorizedRequest(
            "/api/v1/media/$mediaId/playback/checkpoint",
            method = "POST",
            jsonBody = strictJson.encodeToString(update),
        )
        return executeJson(request)
    }

    suspend fun stopPlayback(playbackId: String) {
        val request = authorizedRequest("/api/v1/playback-sessions/$playbackId", method = "DELETE")
        executeJson<Unit>(request)
    }

    suspend fun logout() = withContext(Dispatchers.IO) {
        // Without a token there is nothing to revoke. This also skips the dispatcher and pool
        // cleanup below.
        if (accessToken == null) return@withContext
        // Server revocation is best effort; the local session is cleared regardless of its outcome.
        runCatching {
            val request = authorizedRequest("/api/v1/auth/logout", method = "POST", jsonBody = "{}")
            executeJson<Map<String, String>>(request)
        }
        clearSession()
        // Once the session is cleared, queued and running calls are cancelled and pooled
        // connections are closed, so no request made with the old token can finish afterwards.
        client.dispatcher.cancelAll()
        client.connectionPool.evictAll()
    }

    fun mediaDataSourceFactory(): DataSource.Factory {
        // The token is read once and fixed into the factory's default headers. A factory built now
        // keeps sending this token even if the session is later cleared. If no usable session
        // exists, this throws AuthenticationExpiredException.
        val token = currentAccessToken()
        return OkHttpDataSource.Factory(playbackClient(client))
            .setDefaultRequestProperties(mapOf("Authorization" to "Bearer $token"))
    }

    /**
     * Unlike logout, this sends no revocation request. It only drops local state, in-flight calls
     * and pooled connections.
     */
    fun closeImmediately() {
        clearSession()
        client.dispatcher.cancelAll()
        client.connectionPool.evictAll()
    }

    /** Clears the local session and cancels in-flight requests while keeping pooled connections. */
    fun expireSessionImmediately() {
        clearSession()
        client.dispatcher.cancelAll()
    }

    /**
     * currentAccessToken runs first, so an expired session throws before a request is built. POST
     * and PATCH default to an empty JSON object body, and any method other than POST, PATCH or
     * DELETE, such as "PUT", becomes a GET.
     */
    internal fun authorizedRequest(path: String, method: String = "GET", jsonBody: String? = null): Request {
        val token = currentAccessToken()
        return Request.Builder()
            .url("${endpoint.baseUrl}$path")
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .apply {
                when (method) {
                    "POST" -> post(strictJsonRequestBody(jsonBody ?: "{}"))
                    "PATCH" -> patch(strictJsonRequestBody(jsonBody ?: "{}"))
                    "DELETE" -> delete()
                    else -> get()
                }
            }
            .build()
    }

    /**
     * The string is encoded to UTF-8 bytes and sent with exactly JSON_MEDIA_TYPE as its content
     * type.
     */
    private fun strictJsonRequestBody(body: String): RequestBody = body.encodeToByteArray().toRequestBody(JSON_MEDIA_TYPE)

    private fun establishSession(session: SessionCreated, expectedDeviceId: String) {
        val validated = try {
            // A contract failure is logged with client and server version details, then the
            // session is cleared and the same exception is rethrown. Nothing from the rejected
            // reply is stored.
            validateNativeSession(session, expectedDeviceId)
        } catch (error: AuthenticationProtocolException) {
            diagnostics.record(
                "Authentication",
                "ResponseContractFailed",
                safeProtocolFailureDetails(error) + mapOf(
                    "schemaVersion" to "auth-session-v1",
                    "clientVersion" to "0.38.1-poc42a",
                    "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                    "serverVersion" to endpoint.productVersion,
                    "serverBuild" to endpoint.buildCommit,
                ),
            )
            clearSession()
            throw error
        }
        // The token, lease, device id and scope are all set after validation has passed. The
        // pending flag is raised last, once the session is in place.
        accessToken = validated.accessToken
        sessionActivityLease.establish(SystemClock.elapsedRealtime(), validated.expiresInSeconds)
        sessionDeviceId = expectedDeviceId
        sessionLibraryScope = validated.libraryScope
        firstProtectedRequestPending.set(true)
        diagnostics.record(
            "Authentication",
            "SessionEstablished",
            mapOf(
                "schemaVersion" to "auth-session-v1",
                "serverId" to endpoint.serverId,
                "expiresInSeconds" to validated.expiresInSeconds,
                "libraryScope" to validated.libraryScope.name,
            ),
        )
    }

    /**
     * The volatile field is copied to a local once, so the null check and the returned value
     * always refer to the same token even if another thread clears the session in between.
     */
    private fun currentAccessToken(): String {
        val token = accessToken
        // An expired lease clears the stored token too, so afterwards hasAuthenticatedSession
        // reports false without waiting for the server to answer 401.
        if (token == null || !sessionActivityLease.canUse(SystemClock.elapsedRealtime())) {
            clearSession()
            throw AuthenticationExpiredException()
        }
        return token
    }

    /**
     * Resets every piece of session state together, so a later login cannot inherit a device id,
     * scope or pending flag from an earlier session.
     */
    internal fun clearSession() {
        accessToken = null
        sessionActivityLease.clear()
        sessionDeviceId = null
        sessionLibraryScope = null
        firstProtectedRequestPending.set(false)
    }

    /**
     * Inline with a reified type so the concrete T reaches executeJsonBody. The call is moved onto
     * the IO dispatcher because it blocks on network reads.
     */
    private suspend inline fun <reified T> executeJson(
        request: Request,
        authenticationRoute: Boolean = false,
    ): T = withContext(Dispatchers.IO) {
        executeJsonBody<T>(authenticationRoute, request)
    }

}
