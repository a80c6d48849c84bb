/*
 * Holds shared protocol constants, packs login fields into a LoginRequest, and decides when a
 * trusted credential must be forgotten: only a 401 response whose error code is trust_rejected
 * qualifies.
 */
package media.obscured.android.data

internal const val API_MAJOR = 1

internal const val AUTH_SESSION_CONTRACT_VERSION = "auth-session-v1"

internal const val DEFAULT_SERVER_PORT = 43721

internal const val NATIVE_AUTH_CLIENT_TYPE = "desktop"

internal fun prepareLoginRequest(
    password: String,
    deviceId: String,
    deviceName: String,
): LoginRequest {
    return LoginRequest(
        password = password,
        deviceId = deviceId,
        deviceName = deviceName,
    )
}

internal fun shouldForgetTrustedCredential(error: ApiException): Boolean {
    return error.status == 401 && error.code == "trust_rejected"
}
