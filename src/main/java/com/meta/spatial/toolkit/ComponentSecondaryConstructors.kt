/*
 * Top-level factory overloads for several components, each converting a more convenient input and
 * delegating to that component's own constructor.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Vector3

fun PanelClickState(clickState: ClickState): PanelClickState = PanelClickState(clickState.ordinal)

fun Box(edgeLength: Float = 1.0f): Box = Box(Vector3(edgeLength))

/**
 * Centers the box on the origin: size (2, 4, 6) gives min (-1, -2, -3) and max (1, 2, 3).
 */
fun Box(size: Vector3): Box =
    Box(
        min = Vector3(-0.5f * size.x, -0.5f * size.y, -0.5f * size.z),
        max = Vector3(0.5f * size.x, 0.5f * size.y, 0.5f * size.z),
    )

fun Scale(scaleValue: Float): Scale = Scale(Vector3(scaleValue))

/**
 * Each map entry fills the next slot of the parallel materials (key) and colors (value) arrays in
 * HashMap iteration order, and size ends equal to the entry count.
 */
fun MeshMaterialOverrides(colors: HashMap<Int,Int>): MeshMaterialOverrides {
  var hashOverrides = MeshMaterialOverrides()
 hashOverrides.size = 0
  for ( (index, entry) in colors.entries.toList().withIndex()) {
    hashOverrides.colors[index] = entry.value
    hashOverrides.materials[index] = entry.key
    hashOverrides.size += 1
  }

  return hashOverrides
}


@Deprecated("Use Audio(Uri, Float, Float) instead", ReplaceWith("Audio(Uri.parse(audio), volume, pitch)", "android.net.Uri"))
fun Audio(audio:String, volume : Float = 1.0f, pitch: Float = 1.0f) : Audio {
  val uri = Uri.parse(audio)
  return Audio(uri, volume, pitch)
}
