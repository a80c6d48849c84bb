/*
 * Bundles a tunnel's input and output streams with a callback that closes the socket.
 */
package media.obscured.android.data

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

internal class TunnelStreams(
    val input: InputStream,
    val output: OutputStream,
    private val closeSocket: () -> Unit,
) : Closeable {
    /**
     * Closing calls only closeSocket; the streams are not closed directly.
     */
    override fun close() = closeSocket()
}
