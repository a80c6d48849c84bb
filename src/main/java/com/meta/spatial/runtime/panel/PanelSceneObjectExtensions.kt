package com.meta.spatial.runtime.panel

import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PanelShapeType

/** Extension on PanelSceneObject to expose shapeType */
public inline val PanelSceneObject.shapeType: PanelShapeType
  get() = panelShapeConfig?.panelShapeType ?: PanelShapeType.QUAD
