/*
 * Defines the mesh URI strings for the built-in primitive shapes; ToolkitFeature keys its mesh
 * creator map on these same strings, written there as literals.
 */
package com.meta.spatial.toolkit

internal const val MESH_AXIS_URI: String = "mesh://axis"

internal const val MESH_BOX_URI: String = "mesh://box"

internal const val MESH_DOME_URI: String = "mesh://dome"

internal const val MESH_PLANE_URI: String = "mesh://plane"

internal const val MESH_QUAD_URI: String = "mesh://quad"

internal const val MESH_ROUNDEDBOX_URI: String = "mesh://roundedbox"

internal const val MESH_SKYBOX_URI: String = "mesh://skybox"

internal const val MESH_SPHERE_URI: String = "mesh://sphere"
