/*
 * Creates the Android Surface a panel draws into, backed by a scene texture, a swapchain, or both,
 * with a native image reader between them when one is needed. The constructor picks the setup from
 * useSwapchain, useTexture, mips and fragmentShader. destroy releases the image reader, swapchain,
 * texture and surface in that order, then nulls them, so a second call does nothing.
 */
package com.meta.spatial.runtime

import android.graphics.Color
import android.view.Surface
import com.meta.spatial.core.DoNotStripNative

@DoNotStripNative
class PanelSurface(
    scene: Scene,
    val widthInPx: Int,
    val heightInPx: Int,
    val mips: Int,
    val samplerConfig: SamplerConfig = PanelConfigOptions.Companion.DEFAULT_PANEL_SAMPLER,
    val useSwapchain: Boolean,
    val useTexture: Boolean,
    val fragmentShader: String = "",
    val isProtected: Boolean = false
) {

    var texture: SceneTexture?
    var swapchain: SceneSwapchain?
    var surface: Surface?
    private var surfaceHandle_: Long

    init {
        // A negative mips asks for a full chain sized from the dimensions. The swapchain branches
        // below still test and pass the raw mips value, not actualMips.
        val actualMips = if (mips < 0)
            SceneTexture.Companion.calculateMips(widthInPx, heightInPx)
        else
            mips

        val bgColor = Color.valueOf(-16777216)

        // A texture is left out only for a swapchain without useTexture, so the non-swapchain
        // branch can rely on texture!!.
        texture =
            if (useSwapchain && !useTexture) {
                null
            } else {
                SceneTexture(widthInPx, heightInPx, actualMips, samplerConfig, bgColor)
            }

        if (useSwapchain) {
            // Only this case takes the surface straight from an Android-backed swapchain.
            // surfaceHandle_ stays 0, so destroy skips the image reader.
            if (mips == 1 && fragmentShader == "" && !useTexture) {
                swapchain = SceneSwapchain.Companion.createAsAndroid(widthInPx, heightInPx, isProtected)
                surfaceHandle_ = 0
                surface = swapchain!!.surface
            } else {
                swapchain = SceneSwapchain.Companion.create(widthInPx, heightInPx, mips)
                // The image reader feeds the swapchain and, if present, the texture (0 when
                // absent), applying fragmentShader.
                surfaceHandle_ = nativeCreateImageReaderSwapchain(
                    scene.handle,
                    widthInPx,
                    heightInPx,
                    swapchain!!.nativeHandle(),
                    texture?.handle ?: 0L,
                    fragmentShader
                )
                surface = nativeImageReaderGetSurface(surfaceHandle_)
            }
            swapchain?.updateSampler(samplerConfig)
        } else {
            swapchain = null
            surfaceHandle_ =
                nativeCreateImageReader(
                    scene.handle,
                    widthInPx,
                    heightInPx,
                    texture!!.handle,
                    fragmentShader
                )
            surface = nativeImageReaderGetSurface(surfaceHandle_)
        }
    }

    fun destroy() {
        if (surfaceHandle_ != 0L) {
            nativeImageReaderDestroy(surfaceHandle_)
            surfaceHandle_ = 0
        }

        if (swapchain != null) {
            swapchain!!.destroy()
        }

        if (texture != null) {
            texture!!.destroy()
        }

        if (surface != null) {
            surface!!.release()
        }

        swapchain = null
        texture = null
        surface = null
    }

    private external fun nativeCreateImageReader(
        scene: Long,
        w: Int,
        h: Int,
        textureHandle: Long,
        fragmentShader: String
    ): Long

    private external fun nativeCreateImageReaderSwapchain(
        scene: Long,
        w: Int,
        h: Int,
        swapchain: Long,
        textureHandle: Long,
        fragmentShader: String
    ): Long

    private external fun nativeImageReaderDestroy(surfaceHandle: Long)

    private external fun nativeImageReaderGetSurface(surfaceHandle: Long): Surface
}
