/*
 * Selects which input path VRFeature wires up at construction.
 */
package com.meta.spatial.vr

enum class VrInputSystemType {
  INTERACTION_SDK,
  SIMPLE_CONTROLLER }
