package com.meta.spatial.toolkit

/** The set of supported GLXF file extensions. */
val SUPPORTED_GLXF_EXTENSIONS: Set<String> = setOf("glxf", "gltfx")
