/*
 * Holds login credentials plus device identity as a serializable body; clientType and remember
 * fall back to defaults when callers omit them.
 */
package media.obscured.android.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault below requires this experimental opt-in.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class LoginRequest(
    val password: String,
    val deviceId: String,
    val deviceName: String,
    val clientType: String = "desktop",
    val remember: Boolean = false,
    // Left out of the encoded output while null
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val decodeCapabilities: DecodeCapabilities? = null,
)
