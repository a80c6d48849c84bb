package media.obscured.android.testing

import java.io.File

/**
 * The stand-in media server of this run (stubs/server), as `stubs/net/lan up` wrote it to the env
 * file named by the system property `obscured.lan.env` (build/test runs the tests in the client
 * network namespace).
 */
object LanServer {
    private val values: Map<String, String> by lazy {
        // With OBSCURED_NET_SUFFIX set, stubs/net/lan names the file lan-SUFFIX.env.
        val named = File(System.getProperty("obscured.lan.env") ?: "target/lan.env")
        val suffix = System.getenv("OBSCURED_NET_SUFFIX").orEmpty()
        val file = if (suffix.isEmpty()) named else File(named.parentFile, "lan-$suffix.env")
        check(file.isFile) { "No stand-in server: run the tests with build/test (${file.path} is missing)." }
        file.readLines().mapNotNull { line ->
            line.substringBefore('=', "").takeIf { it.isNotBlank() }?.let { key ->
                key.trim() to line.substringAfter('=').trim().removeSurrounding("'").removeSurrounding("\"")
            }
        }.toMap()
    }

    val address: String get() = values.getValue("OBSCURED_SERVER_ADDRESS")
    val port: Int get() = values.getValue("OBSCURED_SERVER_PORT").toInt()
    val password: String get() = values.getValue("OBSCURED_PASSWORD")
    val name: String get() = values.getValue("OBSCURED_SERVER_NAME")

    /** Approves (or denies) a device code as the server's operator does, by the state folder's drop box. */
    fun answerPairing(deviceCode: String, approve: Boolean = true) {
        val folder = File(values.getValue("OBSCURED_STATE_DIR"), if (approve) "approve" else "deny")
        folder.mkdirs()
        File(folder, deviceCode).writeText("")
    }
}
