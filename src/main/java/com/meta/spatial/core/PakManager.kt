package com.meta.spatial.core

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/**
 * JNI-backed helpers for mounting `.pak` archives and reading their entries.
 * Entries can be read whole, mapped into memory, opened as an
 * [AssetFileDescriptor] or [InputStream], or read in chunks.
 */
public object PakManager {
  /** Outcome of a [mount] call. */
  public enum class MountStatus(public val code: Int) {
    Ok(0),
    AlreadyMounted(1),
    OpenFailed(2),
    ManifestMissing(3),
    ManifestInvalid(4),
    SchemaTooNew(5),
    SchemaTooOld(6),
    EntryTooLarge(7),
    AggregateTooLarge(8),
    UnsafeEntryPath(9),
    EntryNameTooLong(10),
    SignatureKeyMissing(11),
    SignatureMissing(12),
    SignatureInvalid(13),
    EntryCrcMismatch(14),
    Unknown(-1);

    public val isOk: Boolean get() = this == Ok

    public companion object {
      /** Maps a native status code to its [MountStatus], or [Unknown] if none matches. */
      public fun fromCode(code: Int): MountStatus =
          entries.firstOrNull { it.code == code } ?: Unknown
    }
  }

  /**
   * Where a pak entry's bytes live on the filesystem. Returned by
   * [getEntryRegion].
   *
   * Only entries with [isStore] set can be mapped or opened as a file
   * descriptor by [mapWhole] and [openAssetFileDescriptor]; read other
   * entries via [readWhole].
   */
  public data class EntryRegion(
      public val filePath: String,
      public val offset: Long,
      public val size: Long,
      public val isStore: Boolean,
  )

  private const val SCHEME_APK = "apk"
  private const val SCHEME_FILE = "file"
  private const val SCHEME_PAK = ""
  private const val SHORTHAND_PREFIX = ""

  /** Mount the `.pak` file at [absPath] under [name] and return the outcome. */
  public fun mount(name: String, absPath: String): MountStatus =
      MountStatus.fromCode(nativeMount(name, absPath))

  /** Convenience overload that accepts a `File`. */
  public fun mount(name: String, file: File): MountStatus =
      mount(name, file.absolutePath)

  /** Unmount the pak previously registered under [name]. */
  public fun unmount(name: String): Boolean = nativeUnmount(name)

  /** Returns true if a pak is currently registered under [name]. */
  public fun isMounted(name: String): Boolean = nativeIsMounted(name)

  public fun setSchemaCeiling(ceiling: Long) {
    nativeSetSchemaCeiling(ceiling)
  }

  /** Configure the key used to verify signed paks. */
  public fun setSignatureKey(key: ByteArray) {
    nativeSetSignatureKey(key)
  }

  /** Returns true if a signature key has been configured. */
  public fun hasSignatureKey(): Boolean = nativeHasSignatureKey()

  /** Returns true if [uri] resolves to an existing entry. */
  public fun exists(uri: String): Boolean = nativeExists(uri)

  /** Read the bytes of the entry addressed by [uri], or null if it can't be read. */
  public fun readWhole(uri: String): ByteArray? = nativeReadWhole(uri)

  /** Resolve [uri] to its on-disk region without reading any bytes, or null if it is missing. */
  public fun getEntryRegion(uri: String): EntryRegion? = nativeGetEntryRegion(uri)

  /**
   * Memory-map a stored pak entry read-only. Returns null if the entry is
   * missing or not stored.
   */
  @Throws(IOException::class)
  public fun mapWhole(uri: String): MappedByteBuffer? {
    val region = nativeGetEntryRegion(uri) ?: return null
    if (!region.isStore) return null
    RandomAccessFile(region.filePath, "").use { raf ->
      return raf.channel.map(FileChannel.MapMode.READ_ONLY, region.offset, region.size)
    }
  }

  /**
   * Open a read-only [AssetFileDescriptor] for a stored pak entry. Returns
   * null if the entry is missing or not stored. The caller closes the
   * descriptor when done.
   */
  @Throws(FileNotFoundException::class)
  public fun openAssetFileDescriptor(uri: String): AssetFileDescriptor? {
    val region = nativeGetEntryRegion(uri) ?: return null
    if (!region.isStore) return null
    val pfd = ParcelFileDescriptor.open(File(region.filePath), ParcelFileDescriptor.MODE_READ_ONLY)
    return AssetFileDescriptor(pfd, region.offset, region.size)
  }

  /**
   * Copy [count] bytes of the entry identified by [uri], starting at byte
   * [srcOffset] within the entry, into [dst] at [dstOffset].
   */
  public fun readChunk(uri: String, dst: ByteArray, dstOffset: Int, srcOffset: Long, count: Int): Int =
      nativeReadChunk(uri, dst, dstOffset, srcOffset, count)

  /**
   * Open an [InputStream] for [uri]:
   *
   * - pak scheme — mapped when the entry is stored, otherwise read whole.
   *   Throws [FileNotFoundException] if the entry is missing.
   * - `apk` — read from the app assets.
   * - `file` — read through the content resolver.
   * - no scheme — the whole URI string is opened as an asset path.
   *
   * Any other scheme throws [IllegalArgumentException].
   */
  @Throws(IOException::class)
  public fun openInputStream(context: Context, uri: Uri): InputStream = when (uri.scheme) {
    null -> context.assets.open(uri.toString())
    SCHEME_PAK -> {
      val buf = mapWhole(uri.toString())
      if (buf != null) {
        MappedByteBufferInputStream(buf)
      } else {
        val bytes = nativeReadWhole(uri.toString())
            ?: throw FileNotFoundException("pak entry not found: $uri")
        ByteArrayInputStream(bytes)
      }
    }
    SCHEME_APK -> {
      val path = (uri.path ?: "").trimStart(*charArrayOf())
      context.assets.open(path)
    }
    SCHEME_FILE -> {
      context.contentResolver.openInputStream(uri)
          ?: throw FileNotFoundException("file:// open returned null: $uri")
    }
    else -> throw IllegalArgumentException("Unsupported URI scheme: ${uri.scheme}")
  }

  /**
   * Existence check for [uri]:
   *
   * - pak scheme — checked in native code.
   * - `apk` and no scheme — the asset exists if it can be opened.
   * - `file` — local [File.exists] check.
   *
   * Any other scheme returns false.
   */
  public fun exists(context: Context, uri: Uri): Boolean = when (uri.scheme) {
    null -> {
      try {
        context.assets.open(uri.toString()).use { true }
      } catch (e: IOException) {
        false
      }
    }
    SCHEME_PAK -> nativeExists(uri.toString())
    SCHEME_APK -> {
      val path = (uri.path ?: "").trimStart(*charArrayOf())
      try {
        context.assets.open(path).use { true }
      } catch (e: IOException) {
        false
      }
    }
    SCHEME_FILE -> {
      val p = uri.path
      p != null && File(p).exists()
    }
    else -> false
  }

  /**
   * Rewrites [uri] to address an entry in the pak mounted as [pakName] when it
   * starts with the shorthand prefix; any other URI is returned unchanged.
   */
  public fun qualify(pakName: String, uri: String): String {
    if (!uri.startsWith(SHORTHAND_PREFIX)) {
      return uri
    }
    val rest = uri.substring(8)
    return "" + pakName + "/" + rest
  }

  @JvmStatic private external fun nativeExists(uri: String): Boolean
  @JvmStatic private external fun nativeGetEntryRegion(uri: String): EntryRegion?
  @JvmStatic private external fun nativeHasSignatureKey(): Boolean
  @JvmStatic private external fun nativeIsMounted(name: String): Boolean
  @JvmStatic private external fun nativeMount(name: String, absPath: String): Int
  @JvmStatic private external fun nativeReadChunk(uri: String, dst: ByteArray, dstOffset: Int, srcOffset: Long, count: Int): Int
  @JvmStatic private external fun nativeReadWhole(uri: String): ByteArray?
  @JvmStatic private external fun nativeSetSchemaCeiling(ceiling: Long)
  @JvmStatic private external fun nativeSetSignatureKey(key: ByteArray)
  @JvmStatic private external fun nativeUnmount(name: String): Boolean
}
