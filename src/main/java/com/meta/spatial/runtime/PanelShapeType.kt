/*
 * Panel shapes, each selecting one mesh creator in PanelShapeConfig.
 */
package com.meta.spatial.runtime

enum class PanelShapeType {
  QUAD,
  CYLINDER,
  EQUIRECT,
  EQUIRECT180,
}
