package com.meta.spatial.runtime

/**
 * Depth test mode of a material; encoding is the integer passed to native. No caller in the SDK names
 * a mode, so none is declared here.
 */
enum class DepthTest(val encoding: Int)
