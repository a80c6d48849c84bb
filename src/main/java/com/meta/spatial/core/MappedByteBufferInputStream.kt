package com.meta.spatial.core

import java.io.InputStream
import java.nio.MappedByteBuffer

/**
 * Reads a memory-mapped pak entry as a stream. Reading advances a duplicate of the buffer, so the
 * given buffer's own position is left as it is.
 */
internal class MappedByteBufferInputStream(buffer: MappedByteBuffer) : InputStream() {
  private val buffer = buffer.duplicate()

  override fun read(): Int = if (buffer.hasRemaining()) buffer.get().toInt() and 0xFF else -1

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (off < 0 || len < 0 || len > b.size - off) throw IndexOutOfBoundsException()
    if (len == 0) return 0
    if (!buffer.hasRemaining()) return -1
    val count = minOf(len, buffer.remaining())
    buffer.get(b, off, count)
    return count
  }

  override fun skip(n: Long): Long {
    if (n <= 0) return 0
    val count = minOf(n, buffer.remaining().toLong()).toInt()
    buffer.position(buffer.position() + count)
    return count.toLong()
  }

  override fun available(): Int = buffer.remaining()
}
