package com.meta.spatial.runtime

/**
 * One shader attribute of a custom material: its name in the shader and its data type. The order of
 * the params passed to SceneMaterial.custom gives each attribute its native index.
 */
public class SceneMaterialAttribute(public val name: String, public val type: SceneMaterialDataType)
