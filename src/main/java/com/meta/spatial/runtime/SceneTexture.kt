package com.meta.spatial.runtime

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.Image
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import java.nio.ByteBuffer
import kotlin.math.max

/**
 * A class representing a texture.
 *
 * [SceneTexture]s can be created from various sources, such as a [Bitmap] or [Image].
 *
 * Once [SceneTexture] is created, its content can be updated by calling [update] method.
 */
@DoNotStripNative
@HoldsNativeHandle
class SceneTexture {
  /**
   * Every constructor must call adopt before handle is read, or the lateinit state throws.
   */
  private lateinit var state: NativeHandleCleaner.NativeState
  private var cleanupToken: NativeHandleCleaner.Token? = null

  /** The native handle of this texture. */
  val handle: Long
    get() = state.handle

  /** Wraps an existing native texture handle. */
  private constructor(nativeHandle: Long) {
    // Only loadFile calls this, and only with a handle other than zero.
    adopt(nativeHandle)
  }

  /**
   * Construct an empty [SceneTexture] of the given size.
   *
   * @param width Width of the new texture in pixels
   * @param height Height of the new texture in pixels
   * @param numberOfMips Number of mip levels of the new texture
   * @param color The color to store as the initial value for the new texture
   */
  constructor(
      width: Int,
      height: Int,
      numberOfMips: Int,
      samplerConfig: SamplerConfig = SamplerConfig(),
      color: Color? = null
  ) {
    val h =
        nativeCreateTexture(
            width,
            height,
            numberOfMips,
            samplerConfig.magFilter.filter,
            samplerConfig.minFilter.filter,
            samplerConfig.mipmapMode.filter,
            samplerConfig.addressModeU.mode,
            samplerConfig.addressModeV.mode,
            samplerConfig.lodBias)
    // The handle is registered for cleanup before any further native call is made on it.
    adopt(h)
    if (color != null) {
      nativeClear(h, color.red(), color.green(), color.blue(),
          color.alpha())
    }
  }

  /**
   * Construct a [SceneTexture] from an [Image].
   *
   * @param image An [Image] object.
   */
  constructor(image: Image, samplerConfig: SamplerConfig = SamplerConfig()) {
    val planes = image.planes
    val width = image.width
    val height = image.height
    // Only plane 0 is uploaded. Its rowStride is in bytes and can exceed width times pixel size,
    // so it is passed on rather than assuming tightly packed rows.
    val rowIncrement = planes[0].rowStride
    val buf = planes[0].buffer

    // The full mip chain is requested, for example 9 levels for a 256x64 image.
    val h =
        nativeCreateTexture(
            width,
            height,
            calculateMips(width, height),
            samplerConfig.magFilter.filter,
            samplerConfig.minFilter.filter,
            samplerConfig.mipmapMode.filter,
            samplerConfig.addressModeU.mode,
            samplerConfig.addressModeV.mode,
            samplerConfig.lodBias)
    adopt(h)
    nativeUpdate(h, buf, width, height, rowIncrement)
  }

  /**
   * Construct a [SceneTexture] from a [Bitmap].
   *
   * @param bitmap A [Bitmap] object.
   */
  constructor(
      bitmap: Bitmap,
      samplerConfig: SamplerConfig = SamplerConfig(),
  ) {
    val width = bitmap.width
    val height = bitmap.height
    // The native rowStride is in bytes
    var rowStride = bitmap.rowBytes
    // Convert bitmap pixels a byte buffer for native to update
    val buf = ByteBuffer.allocateDirect(height * rowStride)
    // copyPixelsToBuffer throws if the buffer is smaller than the bitmap's byte count.
    bitmap.copyPixelsToBuffer(buf)

    val h =
        nativeCreateTexture(
            width,
            height,
            calculateMips(width, height),
            samplerConfig.magFilter.filter,
            samplerConfig.minFilter.filter,
            samplerConfig.mipmapMode.filter,
            samplerConfig.addressModeU.mode,
            samplerConfig.addressModeV.mode,
            samplerConfig.lodBias)
    adopt(h)

    nativeUpdate(h, buf, width, height, rowStride)
  }

  /**
   * Construct a [SceneTexture] from a Drawable.
   *
   * @param drawable A [Drawable] object.
   */
  constructor(drawable: Drawable?) : this((drawable!! as BitmapDrawable).bitmap)

  /**
   * Construct a 1x1 [SceneTexture] from a [Color].
   *
   * @param color A [Color] object.
   */
  constructor(
      color: Color,
      samplerConfig: SamplerConfig = SamplerConfig()
  ) {
    val h =
        nativeCreateTexture(
            1,
            1,
            1,
            samplerConfig.magFilter.filter,
            samplerConfig.minFilter.filter,
            samplerConfig.mipmapMode.filter,
            samplerConfig.addressModeU.mode,
            samplerConfig.addressModeV.mode,
            samplerConfig.lodBias)
    adopt(h)

    // The texture is 1x1 with a single mip, and the color is written as one packed ARGB int.
    nativeUpdateARGB(h, color.toArgb())
  }

  /**
   * Update this [SceneTexture] with the contents of a byte buffer.
   *
   * @param buffer A [ByteBuffer] object.
   * @param width The width of the texture.
   * @param height The height of the texture.
   * @param strideInBytes The row stride of the buffer in bytes.
   */
  fun update(buffer: ByteBuffer, width: Int, height: Int, strideInBytes: Int) {
    nativeUpdate(handle, buffer, width, height, strideInBytes)
  }

  /**
   * Clear this [SceneTexture] with the specified color.
   *
   * @param r The red component of the color.
   * @param g The green component of the color.
   * @param b The blue component of the color.
   * @param a The alpha component of the color.
   */
  fun clear(r: Float, g: Float, b: Float, a: Float) {
    nativeClear(handle, r, g, b, a)
  }

  /**
   * Returns false without reading when the handle is 0 or outColor holds fewer than 3 values.
   */
  fun readAverageColor(
      outColor: FloatArray,
      sampleMipLevel: Int = -1,
      jitterX: Float = 0.5f,
      jitterY: Float = 0.5f
  ): Boolean {
    if (handle != 0L && outColor.size >= 3) {
      return nativeReadAverageColor(handle, sampleMipLevel, jitterX, jitterY, outColor)
    }
    return false
  }

  fun destroy() {
    // Does nothing if adopt never ran. Otherwise release goes through the same token the cleaner
    // holds.
    cleanupToken?.cleanNow()
  }

  private fun adopt(nativeHandle: Long) {
    state = NativeHandleCleaner.NativeState(nativeHandle)
    // The cleanup lambda uses only its argument and the static destroy, never this texture.
    cleanupToken =
        NativeHandleCleaner.register(this, state, "SceneTexture") { SceneTexture.nativeDestroyStatic(it) }
  }

  fun nativeHandle(): Long {
    return handle
  }

  private external fun nativeCreateTexture(
      w: Int,
      h: Int,
      mips: Int,
      magFilter: Int,
      minFilter: Int,
      mipmapMode: Int,
      addressModeU: Int,
      addressModeV: Int,
      lodBias: Float
  ): Long

  private external fun nativeUpdate(texture: Long, bb: ByteBuffer, w: Int, h: Int, stride: Int)

  private external fun nativeClear(texture: Long, r: Float, g: Float, b: Float, a: Float)

  private external fun nativeReadAverageColor(
      texture: Long,
      sampleMipLevel: Int,
      jitterX: Float,
      jitterY: Float,
      outColor: FloatArray
  ): Boolean

  private external fun nativeUpdateARGB(texture: Long, argb: Int)

  companion object {
    // Used when a drawable or bitmap reports a size of zero or less; a ColorDrawable, for example,
    // reports -1.
    const val DEFAULT_TEXTURE_SIZE: Int = 256

    @Deprecated("Use SceneTexture constructor and SceneTexture.update instead.")
    fun createFromPlatformImage(
        w: Int,
        h: Int,
        mips: Int,
        platformImage: Long,
        samplerConfig: SamplerConfig = SamplerConfig()
    ): SceneTexture {
      // Always throws, whatever the arguments.
      throw UnsupportedOperationException(
          "createFromPlatformImage is deprecated. Use SceneTexture constructor and SceneTexture.update instead."
      )
    }

    /**
     * Construct a [SceneTexture] from an Android resource.
     *
     * @param context The context.
     * @param resourceId The resource id of the image.
     */
    @JvmStatic
    @JvmOverloads
    fun fromResource(
        context: Context,
        resourceId: Int,
        targetWidth: Int? = null,
        targetHeight: Int? = null,
        scale: Float? = null,
        samplerConfig: SamplerConfig = SamplerConfig()
    ): SceneTexture {
      // Validate inputs
      targetWidth?.let { require(it > 0) { "targetWidth must be positive, got $it" } }
      // Target sizes apply only when both are given. With just one, it is ignored and scale is
      // used if present.
      targetHeight?.let { require(it > 0) { "targetHeight must be positive, got $it" } }
      scale?.let { require(it > 0) { "scale must be positive, got $it" } }

      val options =
          BitmapFactory.Options().apply {
            // Disable automatic scaling to prevent accidental resizing
            inScaled = false
          }

      // Returns null for resources that are not bitmaps, such as vector drawables, which then go
      // through getDrawable.
      val bitmap = BitmapFactory.decodeResource(context.resources, resourceId, options)

      if (bitmap != null) {
        // Resource is a bitmap, apply scaling logic
        return fromBitmapWithScaling(bitmap, targetWidth, targetHeight, scale, samplerConfig)
      }

      // If decodeResource returned null, try as a Drawable
      val drawable = context.getDrawable(resourceId)
      if (drawable != null) {
        val drawableBitmap = drawableToBitmap(drawable, targetWidth, targetHeight, scale)
        val texture = SceneTexture(drawableBitmap, samplerConfig)
        // The constructor has already copied the pixels, so the temporary bitmap can be recycled.
        drawableBitmap.recycle()
        return texture
      }

      throw IllegalArgumentException(
          "Failed to load resource $resourceId. Ensure it is a valid drawable resource.")
    }

    private fun drawableToBitmap(
        drawable: Drawable,
        targetWidth: Int?,
        targetHeight: Int?,
        scale: Float?
    ): Bitmap {
      var w = drawable.intrinsicWidth
      var h = drawable.intrinsicHeight

      if (w <= 0) w = DEFAULT_TEXTURE_SIZE
      if (h <= 0) h = DEFAULT_TEXTURE_SIZE

      // Explicit targets override scale. As an example, a 100x50 drawable with scale 0.5 becomes
      // 50x25.
      if (targetWidth != null && targetHeight != null) {
        w = targetWidth
        h = targetHeight
      } else if (scale != null) {
        // toInt truncates, so a very small scale would give 0. The floor of 1 keeps the bitmap
        // size valid.
        w = (w * scale).toInt().coerceAtLeast(1)
        h = (h * scale).toInt().coerceAtLeast(1)
      }

      val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(bitmap)
      drawable.setBounds(0, 0, w, h)
      drawable.draw(canvas)
      return bitmap
    }

    @JvmStatic
    fun fromBitmapWithScaling(
        originalBitmap: Bitmap,
        targetWidth: Int?,
        targetHeight: Int?,
        scale: Float?,
        samplerConfig: SamplerConfig
    ): SceneTexture {
      var w = if (originalBitmap.width > 0) originalBitmap.width else DEFAULT_TEXTURE_SIZE
      var h = if (originalBitmap.height > 0) originalBitmap.height else DEFAULT_TEXTURE_SIZE

      when {
        targetWidth != null && targetHeight != null -> {
          w = targetWidth
          h = targetHeight
        }
        scale != null -> {
          w = (w * scale).toInt().coerceAtLeast(1)
          h = (h * scale).toInt().coerceAtLeast(1)
        }
      }

      // The bitmap is rescaled only when the size changes; otherwise the caller's bitmap is
      // uploaded as is.
      val bitmapToUse =
          if (originalBitmap.width != w || originalBitmap.height != h) {
            // Use filtered scaling for better quality
            Bitmap.createScaledBitmap(originalBitmap, w, h, true)
          } else {
            originalBitmap
          }

      val texture = SceneTexture(bitmapToUse, samplerConfig)

      // Only the scaled copy made here is recycled. The caller's bitmap is never recycled.
      if (bitmapToUse != originalBitmap) {
        bitmapToUse.recycle()
      }

      return texture
    }

    /**
     * Load a SceneTexture from a file asset.
     *
     * @param assetPath Path to the image file asset
     * @return A new SceneTexture instance, or null if loading failed
     */
    @JvmStatic
    @JvmOverloads
    fun loadFile(
        assetPath: String,
        samplerConfig: SamplerConfig = SamplerConfig()
    ): SceneTexture? {
      val handle =
          nativeLoadFile(
              assetPath,
              samplerConfig.magFilter.filter,
              samplerConfig.minFilter.filter,
              samplerConfig.mipmapMode.filter,
              samplerConfig.addressModeU.mode,
              samplerConfig.addressModeV.mode,
              samplerConfig.lodBias)
      // A handle of 0 means the native load failed.
      return if (handle != 0L) {
        SceneTexture(handle)
      } else {
        null
      }
    }

    // Counts levels, halving each side and clamping to 1, until both sides reach 1. For 256x64 the
    // widths run 256 down to 1, so it returns 9.
    fun calculateMips(width: Int, height: Int): Int {
      var mips = 1
      var w = width
      var h = height
      // The larger side sets the count. An input of 0 or less becomes 1 after one step, so it
      // returns 2.
      while (w != 1 || h != 1) {
        w = max(1, w / 2)
        h = max(1, h / 2)
        mips++
      }
      return mips
    }

    @JvmStatic
    private external fun nativeLoadFile(
        assetPath: String,
        magFilter: Int,
        minFilter: Int,
        mipmapMode: Int,
        addressModeU: Int,
        addressModeV: Int,
        lodBias: Float
    ): Long

    /**
     * Deletes the native texture; registered with [NativeHandleCleaner] when a handle is adopted.
     */
    @DoNotStripNative
    @JvmStatic
    external fun nativeDestroyStatic(handle: Long)
  }
}
