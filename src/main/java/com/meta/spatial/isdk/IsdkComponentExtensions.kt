package com.meta.spatial.isdk

import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Vector2
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PanelShapeConfig
import com.meta.spatial.runtime.PanelShapeType
import com.meta.spatial.runtime.panel.shapeType
import kotlin.math.PI

/**
 * Converts cylinder radius to field of view in degrees.
 *
 * @param width The width of the cylinder
 * @param radius The radius of the cylinder
 * @return The field of view in degrees (0-360)
 */
fun cylinderRadiusToFovDegrees(width: Float, radius: Float): Float {
  // FOV relative to [0, 1], then scale by 360
  // Calculate FOV of the cylinder based on its width and radius
  val fovRelative = (width / 2.0f) / (PI.toFloat() * radius)

  // Clamp to valid FOV range [0, 1]
  val clampedFov = fovRelative.coerceIn(0.0f, 1.0f)

  // Return FOV in degrees (0-360)
  return clampedFov * 360.0f
}

/**
 * Updates ISDK component properties based on panel state and configuration.
 *
 * This method synchronizes the entity's ISDK components ([IsdkPanelDimensions] and [IsdkCurvedPanel]) with
 * the current panel's shape configuration. Nothing is updated if the entity has no
 * [IsdkPanelDimensions]. Components are only written back when their values change.
 *
 * @param entity The [Entity] whose ISDK components should be updated
 *
 * **Override Behavior:**
 *
 * - [IsdkPanelDimensions.dimensions]: For QUAD and CYLINDER shapes, taken from [PanelShapeConfig.width]
 *   and [PanelShapeConfig.height]. Other shapes get zero dimensions.
 * - [IsdkPanelDimensions.localOffset]: Calculated from panel pivot offsets for QUAD shapes
 *   ((pivotOffsetWidth - 0.5) * width, (pivotOffsetHeight - 0.5) * height). Left unchanged for other
 *   shapes.
 * - [IsdkCurvedPanel.fieldOfView]: For CYLINDER shapes, calculated from cylinder width and radius using
 *   [cylinderRadiusToFovDegrees] (0-360 degrees). For all other shapes, 0.
 *
 * If a QUAD or CYLINDER panel has no shape configuration, a warning is logged and the existing
 * dimensions are kept.
 */
fun PanelSceneObject.updateIsdkComponentProperties(entity: Entity) {
  // dimension is always treated as authoritative and is always overridden by the panel
  val panelDimensions =
      entity.tryGetComponent<IsdkPanelDimensions>() ?: return
  // These start from the stored values, so a branch that skips the update writes back what was
  // already there.
  var dimensions_x_local = panelDimensions.dimensions.x
  var dimensions_y_local = panelDimensions.dimensions.y
  var localOffset_x_local = panelDimensions.localOffset.x
  var localOffset_y_local = panelDimensions.localOffset.y

  // fieldOfView is always treated as authoritative and is always overridden by the panel
  val panelCurvedPanel = entity.tryGetComponent<IsdkCurvedPanel>() ?: IsdkCurvedPanel(0.0f)
  // Without an existing IsdkCurvedPanel a fresh one at 0 is used. It is only attached if the new
  // field of view differs from 0.
  val prevFieldOfView_local = panelCurvedPanel.fieldOfView

  val shapeConfig: PanelShapeConfig? = panelShapeConfig
  var dimensionsChanged = false
  val fieldOfViewProp: Float

  @Suppress("DEPRECATION")
  if (shapeType == PanelShapeType.QUAD) {
    if (shapeConfig != null) {
      dimensions_x_local = shapeConfig.width
      dimensions_y_local = shapeConfig.height
      // For width 2 and pivotOffsetWidth 0.5 the offset is 0. With pivot 1.0 it is (1.0 - 0.5) * 2
      // = 1.
      localOffset_x_local = (shapeConfig.pivotOffsetWidth - 0.5f) * dimensions_x_local
      localOffset_y_local = (shapeConfig.pivotOffsetHeight - 0.5f) * dimensions_y_local
    } else {
      Log.w("ISDK", "Panel has no shape config despite type set to QUAD, skipping dimension update for entity $entity")
    }
    fieldOfViewProp = 0.0f
  } else if (shapeType == PanelShapeType.CYLINDER) {
    if (shapeConfig != null) {
      // Returning here happens before any write, so neither dimensions nor field of view change.
      if (shapeConfig.width <= 0 || shapeConfig.height <= 0) {
        Log.w("ISDK", "invalid cylinder height and width; both must be greater than zero: width=${shapeConfig.width} height=${shapeConfig.height}")
        return
      }
      dimensions_x_local = shapeConfig.width
      dimensions_y_local = shapeConfig.height
    } else {
      Log.w("ISDK", "Panel has no shape config despite type set to CYLINDER, skipping dimension update for entity $entity")
    }
    // Width 2 with radius 1 gives 1 / PI, about 0.318, times 360, about 114.6 degrees. With no
    // config the radius is 0, so a positive stored width clamps to 360.
    val radius = shapeConfig?.radiusForCylinderOrSphere ?: 0.0f
    // ISDK describes curved panels by FOV while panels use a radius: calculate FOV from radius
    fieldOfViewProp = cylinderRadiusToFovDegrees(dimensions_x_local, radius)
  } else {
    // other shapes have no dimensions and no curvature
    dimensions_x_local = 0.0f
    // Local offset keeps its stored value for other shapes.
    dimensions_y_local = 0.0f
    fieldOfViewProp = 0.0f
  }

  // Update dimensions if changed
  if (dimensions_x_local != panelDimensions.dimensions.x ||
      dimensions_y_local != panelDimensions.dimensions.y ||
      localOffset_x_local != panelDimensions.localOffset.x ||
      localOffset_y_local != panelDimensions.localOffset.y
  ) {
    panelDimensions.dimensions = Vector2(dimensions_x_local, dimensions_y_local)
    panelDimensions.localOffset = Vector2(localOffset_x_local, localOffset_y_local)
    dimensionsChanged = true
  }
  // Written back only on change, so an unchanged panel triggers no component update.
  if (dimensionsChanged) {
    entity.setComponent(panelDimensions)
  }

  // Update curved panel settings
  prevFieldOfView_local.let { prevFovProp ->
    fieldOfViewProp.let { newFovProp ->
      if (newFovProp == prevFovProp) {
        // This return ends the whole function, so any step added below it is skipped when the
        // field of view is unchanged.
        return
      }
      panelCurvedPanel.fieldOfView = newFovProp
      entity.setComponent(panelCurvedPanel)
    }
  }
}

/**
 * Creates and configures ISDK components for panel interactions.
 *
 * This method adds [IsdkPanelDimensions] to the entity for QUAD and CYLINDER panels if it is
 * missing, then updates the ISDK components from the panel's configuration.
 *
 * @param entity The entity to which the ISDK components should be added
 */
internal fun PanelSceneObject.createIsdkComponents(entity: Entity) {
  // only QUAD and CYLINDER shapes get IsdkPanelDimensions
  if (!entity.hasComponent<IsdkPanelDimensions>() &&
      (shapeType == PanelShapeType.QUAD || shapeType == PanelShapeType.CYLINDER)) {
    // Other shapes get no IsdkPanelDimensions here, so the update below returns at once for them
    // unless the component already exists.
    entity.setComponent(IsdkPanelDimensions())
  }

  updateIsdkComponentProperties(entity)
}
