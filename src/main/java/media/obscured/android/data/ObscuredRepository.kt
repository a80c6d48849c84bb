/*
 * Single entry point for finding, verifying and selecting a server and for every call made to it.
 * findServers or verifyManual yield verified ServerEndpoint values; selectServer then builds the
 * one live AuthenticatedServerApi kept in api and saves the endpoint to shared preferences. Every
 * method that goes through currentApi fails with IllegalStateException until selectServer has run,
 * or after logout or disconnectImmediately. rememberedEndpoint reads the saved record back, and
 * enforceRememberedIdentity checks each probed or selected endpoint against it. Pairing saves a
 * trust credential in credentialStore, and reconnectHeadset later reuses it.
 */
package media.obscured.android.data

import android.content.Context
import android.os.Build
import androidx.core.content.edit
import androidx.media3.datasource.DataSource
import java.io.IOException
import java.security.SecureRandom
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class ObscuredRepository(context: Context, val diagnostics: DiagnosticsStore) {
    private val preferences = context.getSharedPreferences("connection_hints", Context.MODE_PRIVATE)
    private val discovery = DiscoveryService(context, diagnostics)
    private val verifier = ServerVerifier(diagnostics)
    private val zeroTier = ZeroTierDemoTransport.get(context)
    /**
     * Null until selectServer runs; selectServer closes and replaces it, and logout and
     * disconnectImmediately set it back to null.
     */
    private var api: AuthenticatedServerApi? = null
    private val credentialStore = DeviceCredentialStore(context)
    /**
     * Reuses the stored id only if it is exactly 32 lowercase hex characters. Otherwise it draws
     * 16 random bytes, formats each as two hex digits to make 32 characters, and stores the result
     * so later launches get the same id.
     */
    val deviceId: String by lazy {
        preferences.getString("device_id", null)?.takeIf { it.matches(Regex("^[0-9a-f]{32}$")) }?.let { return@lazy it }
        val created = ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        preferences.edit { putString("device_id", created) }; created
    }
    /**
     * Sanitised by androidDeviceName, so a blank or unusable model becomes "Android phone".
     */
    val deviceName = androidDeviceName(Build.MODEL)

    fun hasAuthenticatedSession(): Boolean = api?.hasAuthenticatedSession() == true

    /**
     * Without a valid remembered endpoint this goes straight to discovery. Otherwise
     * recoverRememberedServer gets a probe callback that targets the saved host and port, with
     * discoverVerifiedServers as the discover callback.
     */
    suspend fun findServers(onProgress: (RememberedServerRecoveryProgress) -> Unit = {}): List<ServerEndpoint> {
        val guide = rememberedEndpoint() ?: return discoverVerifiedServers()
        val remembered = recoverRememberedServer(
            probeRemembered = { attempt, timeout ->
                diagnostics.record("Connection", "RememberedServerAttempt", mapOf("attempt" to attempt, "timeoutMs" to timeout))
                try {
                    // The method label and the proxy both follow the saved connection method:
                    // "zerotier" probes through the ZeroTier proxy, and anything else probes
                    // directly under the label "remembered".
                    enforceRememberedIdentity(verifier.probe(
                        ServerAddress(guide.host, guide.port),
                        DiscoveryHint(guide.serverId, guide.friendlyName, guide.host, guide.port, 1, "remembered"),
                        if (guide.discoveryMethod == "zerotier") "zerotier" else "remembered",
                        timeout,
                        zeroTier.takeIf { guide.discoveryMethod == "zerotier" }?.proxyFor(ServerAddress(guide.host, guide.port))
                    ), guide)
                } catch (error: ServerIdentityChangedException) {
                    // Rethrown so that a changed identity is never turned into an ordinary failed
                    // attempt.
                    throw error
                } catch (error: Exception) {
                    diagnostics.record("Connection", "RememberedServerAttemptFailed", mapOf("attempt" to attempt, "errorCategory" to error::class.java.simpleName))
                    // Any other failure is logged by exception class name and becomes null for
                    // this attempt instead of escaping.
                    null
                }
            },
            discover = ::discoverVerifiedServers,
            onProgress = onProgress,
        )
        if (remembered.isEmpty()) diagnostics.record("Connection", "RememberedServerUnavailable")
        return remembered
    }

    /**
     * Probes at most the first 16 discovered hints concurrently, with the semaphore letting only 4
     * run at once. runCatching keeps each outcome, so a single failure does not cancel the
     * remaining probes.
     */
    private suspend fun discoverVerifiedServers(): List<ServerEndpoint> {
        val discovered = discovery.discover(); val gate = Semaphore(4)
        val attempts = coroutineScope {
            discovered.take(16).map { hint ->
                async {
                    gate.withPermit {
                        runCatching { enforceRememberedIdentity(verifier.probe(
                            ServerAddress(hint.address, hint.port),
                            hint,
                            hint.method
                        )) }
                    }
                }
            }.awaitAll()
        }
        // If any probe hit an identity change, the first one in hint order is thrown before any
        // successes are returned.
        attempts.firstNotNullOfOrNull { it.exceptionOrNull() as? ServerIdentityChangedException }?.let { throw it }
        val verified = attempts.mapNotNull { it.getOrNull() }
            .distinctBy { it.serverId }
        // Reported only when hints existed and none verified, with a flag saying whether any
        // failure was a TLS verification failure. An empty discovery reports nothing.
        if (verified.isEmpty() && discovered.isNotEmpty()) discovery.markVerificationFailure(
            attempts.any { it.exceptionOrNull()?.isTlsVerificationFailure() == true }
        )
        return verified
    }

    fun discoveryOutcome() = discovery.lastOutcome

    /**
     * When ZeroTier is disabled this makes one direct "manual" probe. Otherwise it probes through
     * the ZeroTier proxy first. Non-IO exceptions propagate from either attempt unchanged.
     */
    suspend fun verifyManual(input: String): ServerEndpoint {
        val address = ServerAddress.parse(input)
        if (!zeroTier.enabled) return enforceRememberedIdentity(verifier.probe(address, method = "manual"))
        val proxy = zeroTier.proxyFor(address)
        return try { enforceRememberedIdentity(verifier.probe(address, method = "zerotier", proxy = proxy)) }
        catch (error: IOException) {
            // A TLS verification failure is rethrown at once and is never retried over the direct
            // route.
            if (error.isTlsVerificationFailure()) throw error
            // Retry without the ZeroTier route; on failure report the original error.
            try { enforceRememberedIdentity(verifier.probe(address, method = "manual")) }
            catch (fallbackError: IOException) { throw error }
        }
    }

    fun selectServer(endpoint: ServerEndpoint) {
        // Checked first, so a mismatched endpoint neither replaces the current api nor overwrites
        // the saved record.
        enforceRememberedIdentity(endpoint)
        // Only zerotier endpoints get a proxy.
        api?.closeImmediately(); api = AuthenticatedServerApi(endpoint, diagnostics, proxy = zeroTier.takeIf { endpoint.discoveryMethod == "zerotier" }?.activeProxyFor(ServerAddress(endpoint.host, endpoint.port)))
        // These keys must match the ones rememberedEndpoint reads and forgetRememberedServer
        // removes.
        preferences.edit {
            putString("server_id", endpoint.serverId); putString("friendly_name", endpoint.friendlyName); putString("host", endpoint.host)
            putInt("port", endpoint.port); putString("spki_pin", endpoint.spkiPin); putString("identity_fingerprint", endpoint.identityFingerprint)
            putString("certificate_fingerprint", endpoint.certificateFingerprint); putString("product_version", endpoint.productVersion)
            putString("connection_method", endpoint.discoveryMethod)
        }
        diagnostics.record("Connection", "Selected", mapOf("serverId" to endpoint.serverId))
    }

    suspend fun authenticate(password: String) {
        // An empty password fails with IllegalArgumentException before any network call.
        require(password.isNotEmpty()) { "Enter the server password." }
        currentApi().authenticate(password, deviceId, deviceName)
    }

    suspend fun authenticateHeadset(password: String, capabilities: DecodeCapabilities) {
        require(password.isNotEmpty()) { "Enter the server password." }
        // Headset sign-in sends the Meta-prefixed headsetDeviceName instead of deviceName.
        currentApi().authenticateHeadset(password, deviceId, headsetDeviceName(Build.MODEL), capabilities)
    }

    suspend fun startPairing(capabilities: DecodeCapabilities): PairingStarted =
        currentApi().startPairing(
            deviceId = deviceId,
            deviceName = headsetDeviceName(Build.MODEL),
            capabilities = capabilities
        )

    /**
     * Results other than Approved are returned untouched. An approval that carries no trust
     * credential raises DeviceCredentialRejectedException.
     */
    suspend fun pollPairing(pairingId: String): PairingPollResult {
        val api = currentApi()
        val result = api.pollPairing(pairingId, deviceId)
        if (result !is PairingPollResult.Approved) return result
        val credential = result.session.trustCredential ?: throw DeviceCredentialRejectedException()
        try {
            credentialStore.save(api.endpoint, deviceId, credential)
            diagnostics.record("Credential", "StoredWithAndroidKeystore", mapOf("serverId" to api.endpoint.serverId))
        } catch (error: Exception) {
            // If saving the credential fails, the session is logged out before the error is
            // rethrown.
            api.logout()
            throw error
        }
        return result
    }

    /**
     * False when no server is selected or when nothing is stored for this endpoint and deviceId.
     */
    fun hasTrustedCredential(): Boolean =
        api?.let { credentialStore.load(it.endpoint, deviceId) != null } == true

    /**
     * Needs a stored credential for the current endpoint and device; without one it throws
     * DeviceCredentialRejectedException before any request.
     */
    suspend fun reconnectHeadset(capabilities: DecodeCapabilities) {
        val api = currentApi()
        val credential = credentialStore.load(api.endpoint, deviceId) ?:
            throw DeviceCredentialRejectedException()
        try {
            api.reconnectHeadset(
                deviceId,
                headsetDeviceName(Build.MODEL),
                credential,
                capabilities
            )
        } catch (error: ApiException) {
            // A 401 trust_rejected clears the store and surfaces as
            // DeviceCredentialRejectedException. Every other ApiException is rethrown unchanged.
            if (shouldForgetTrustedCredential(error)) {
                credentialStore.clear()
                diagnostics.record("Credential", "RejectedAndCleared", mapOf("serverId" to api.endpoint.serverId))
                throw DeviceCredentialRejectedException()
            }
            throw error
        }
    }

    fun clearTrustedCredential() {
        credentialStore.clear()
        diagnostics.record("Credential", "Cleared")
    }

    /**
     * The delegates below all throw IllegalStateException when no server is selected.
     */
    suspend fun catalogue(): List<RemoteMedia> = currentApi().catalogue()
    suspend fun cataloguePage(offset: Int, limit: Int = 60): CataloguePage =
        currentApi().cataloguePage(offset, limit)
    suspend fun logicalFolders(): LogicalFolderTree = currentApi().logicalFolders()
    suspend fun playlists(): List<RemotePlaylist> = currentApi().playlists()
    suspend fun thumbnail(mediaId: String, frameIndex: Int = 0): ByteArray = currentApi().thumbnail(mediaId, frameIndex)
    suspend fun image(mediaId: String): ByteArray = currentApi().image(mediaId)
    /**
     * Unlike validateSessionForResume, this returns false instead of throwing when no server is
     * selected.
     */
    suspend fun validateSession(): Boolean = api?.validateSession() == true
    suspend fun validateSessionForResume(): Boolean = currentApi().validateSessionForResume()

    suspend fun savedMoments(mediaId: String): SavedMoments = currentApi().savedMoments(mediaId)

    suspend fun addMarker(mediaId: String, positionMs: Long, name: String = ""): MediaMarker =
        currentApi().addMarker(mediaId, positionMs, name)

    suspend fun renameMarker(mediaId: String, markerId: String, name: String): MediaMarker =
        currentApi().renameMarker(mediaId, markerId, name)

    suspend fun deleteMarker(mediaId: String, markerId: String) =
        currentApi().deleteMarker(mediaId, markerId)

    suspend fun savePlaybackSession(
        mediaId: String,
        input: SavePlaybackSessionRequest
    ): SavedPlaybackSession = currentApi().savePlaybackSession(mediaId, input)

    suspend fun renamePlaybackSession(
        mediaId: String,
        sessionId: String,
        name: String
    ): SavedPlaybackSession = currentApi().renamePlaybackSession(mediaId, sessionId, name)

    suspend fun deletePlaybackSession(mediaId: String, sessionId: String) =
        currentApi().deletePlaybackSession(mediaId, sessionId)

    suspend fun addSkipScene(mediaId: String, input: SkipSceneRequest): MediaSkipScene =
        currentApi().addSkipScene(mediaId, input)

    suspend fun updateSkipScene(
        mediaId: String,
        sceneId: String,
        input: SkipSceneRequest
    ): MediaSkipScene = currentApi().updateSkipScene(mediaId, sceneId, input)

    suspend fun deleteSkipScene(mediaId: String, sceneId: String) =
        currentApi().deleteSkipScene(mediaId, sceneId)

    suspend fun createPlayback(media: RemoteMedia): ActivePlayback {
        // Only the first creation marks a play tap; recreatePlayback skips it.
        diagnostics.markPlayTap(media.id)
        return currentApi().createPlayback(media)
    }

    suspend fun recreatePlayback(media: RemoteMedia): ActivePlayback =
        currentApi().createPlayback(media)

    fun mediaDataSourceFactory(): DataSource.Factory = currentApi().mediaDataSourceFactory()
    suspend fun heartbeat(playbackId: String, active: Boolean = true) = currentApi().heartbeat(playbackId, active)
    suspend fun beginPlaybackHistory(mediaId: String, startFromBeginning: Boolean = false): PlaybackCheckpoint =
        currentApi().beginPlaybackHistory(mediaId, startFromBeginning)

    suspend fun checkpointPlayback(mediaId: String, update: PlaybackUpdate): PlaybackCheckpoint =
        currentApi().checkpointPlayback(mediaId, update)

    suspend fun stopPlayback(playbackId: String) = currentApi().stopPlayback(playbackId)
    suspend fun logout() {
        // api is set to null only after logout returns, so an exception from logout leaves the
        // current api in place.
        api?.logout(); api = null
        diagnostics.record("Session", "LoggedOut")
    }

    fun disconnectImmediately() {
        // Closes the api without calling logout, then drops it.
        api?.closeImmediately(); api = null
        diagnostics.record("Session", "Disconnected")
    }

    fun expireSessionImmediately() {
        // Keeps the api object, unlike logout and disconnectImmediately.
        api?.expireSessionImmediately()
        diagnostics.record("Session", "ExplicitExpiryApplied")
    }

    fun currentEndpoint(): ServerEndpoint? = api?.endpoint

    /**
     * Disconnects, clears the trusted credential and removes every saved endpoint key, so
     * rememberedEndpoint returns null afterwards. device_id is kept, so the device keeps the same
     * id.
     */
    fun forgetRememberedServer() {
        disconnectImmediately()
        clearTrustedCredential()
        preferences.edit {
            remove("server_id")
            remove("friendly_name")
            remove("host")
            remove("port")
            remove("spki_pin")
            remove("identity_fingerprint")
            remove("certificate_fingerprint")
            remove("product_version")
            remove("connection_method")
        }
        diagnostics.record("Tls", "RememberedIdentityForgotten")
    }

    private fun currentApi() = checkNotNull(api) { "No server is connected." }
    /**
     * Throws only when a remembered record exists, its serverId equals the endpoint's, and
     * sameServerIdentity fails. For example, remembered id X with pin A against endpoint X with
     * pin B throws, while an endpoint with any other id passes through unchanged.
     */
    private fun enforceRememberedIdentity(
        endpoint: ServerEndpoint,
        remembered: ServerEndpoint? = rememberedEndpoint()
    ): ServerEndpoint {
        if (remembered != null && endpoint.serverId == remembered.serverId &&
            !sameServerIdentity(remembered, endpoint)
        ) {
            diagnostics.record(
                "Tls",
                "PeerIdentityMismatch",
                mapOf(
                    "serverId" to endpoint.serverId,
                    "host" to endpoint.host,
                    "port" to endpoint.port
                )
            )
            throw ServerIdentityChangedException()
        }
        return endpoint
    }

    private fun rememberedEndpoint(): ServerEndpoint? {
        val id = preferences.getString("server_id", null).orEmpty()
        val name = preferences.getString("friendly_name", null).orEmpty()
        val host = preferences.getString("host", null).orEmpty()
        val port = preferences.getInt("port", 0)
        val pin = preferences.getString("spki_pin", null).orEmpty()
        val identity = preferences.getString("identity_fingerprint", null).orEmpty()
        // Any failed check discards the whole record. A missing port reads as 0 and fails the
        // 1..65535 range, an empty id fails the hex pattern, and the identity fingerprint must be
        // exactly 95 characters long.
        if (!id.matches(Regex("^[0-9a-f]{32}$")) || host.isEmpty() || port !in 1..65_535 ||
            !pin.startsWith("sha256/") || identity.length != 95) return null
        return ServerEndpoint(
            serverId = id,
            friendlyName = name.ifEmpty { "Obscured Media" },
            host = host,
            port = port,
            baseUrl = "https://$host:$port",
            spkiPin = pin,
            identityFingerprint = identity,
            certificateFingerprint = preferences.getString("certificate_fingerprint", null).orEmpty(),
            productVersion = preferences.getString("product_version", null).orEmpty(),
            discoveryMethod = preferences.getString("connection_method", "remembered") ?: "remembered"
        )
    }
}
