/*
 * Holds a glXF asset's URI, index and optional name, scene, node list and transform; nullGLXFAsset
 * returns an empty-URI placeholder with index -1.
 */
package com.meta.spatial.toolkit

import android.net.Uri

data class GLXFAsset(
    val uri: Uri,
    val index: Int,
    val name: String? = null,
    val scene: String? = null,
    val assetNodes: List<String>? = null,
    val transform: GLTFTransformType = GLTFTransformType.UNDEFINED
) {
    companion object {
        fun nullGLXFAsset(): GLXFAsset {
            return GLXFAsset(Uri.EMPTY, -1)
        }
    }
}
