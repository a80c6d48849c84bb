/*
 * Serializable shared-vault status whose fields all have defaults, so missing keys decode without
 * error.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class SharedVaultStatus(
    val acceptingDevice: Boolean = false,
    val expiresUnixMs: Long = 0L,
    val protocol: String = "",
)
