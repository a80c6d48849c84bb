/*
 * Helpers for resizing a panel entity: they read controller trigger state and the interactor's
 * forward ray, and record the panel's size, scale and grab-handle outset when a drag starts. In
 * Relayout mode they also crop the panel's layer and albedo texture and widen the grab-handle
 * outset as the applied size moves away from that record. The apply and reset functions read from
 * the snapshot and resources that the capture functions build, so the capture calls must come
 * first.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.StereoMode
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.ControllerType
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.getAbsoluteTransform

internal fun getInteractorRay(interactorEntity: Entity): Ray {
  val transform = getAbsoluteTransform(interactorEntity)
  // The ray starts at the entity's world position and points along its local +Z axis rotated into
  // world space.
  val currentRayData = Ray(transform.t, transform.q * Vector3(0f, 0f, 1f))
  return currentRayData
}

/**
 * True only when a trigger bit is both down and flagged changed, so it detects a press, not a hold
 * or a release. A null controller counts as not pressed.
 */
internal fun isControllerTriggerJustPressed(controller: Controller?): Boolean {
  if (controller == null) return false
  // Either hand's trigger bit counts, so both left- and right-hand controllers match.
  val triggerMask = ButtonBits.ButtonTriggerL or ButtonBits.ButtonTriggerR
  val isPressed = (controller.buttonState and triggerMask) != 0
  val isChanged = (controller.changedButtons and triggerMask) != 0
  return isPressed && isChanged
}

internal fun isControllerTriggerPressed(controller: Controller): Boolean {
  val triggerMask = ButtonBits.ButtonTriggerL or ButtonBits.ButtonTriggerR
  return (controller.buttonState and triggerMask) != 0
}

internal fun isControllerInput(sourceOfInput: Entity): Boolean {
  val controller = sourceOfInput.tryGetComponent<Controller>()
  // A missing Controller component gives null, which never equals CONTROLLER, so the result is
  // false.
  val isController = controller?.type == ControllerType.CONTROLLER
  // Return the borrowed component to its pool.
  controller?.recycle()
  return isController
}

internal fun mapToCornerState(corner: HandleSegmentType): ResizeCornerState =
  when (corner) {
    HandleSegmentType.RESIZE_CORNER_TOP_LEFT -> ResizeCornerState.TOP_LEFT
    HandleSegmentType.RESIZE_CORNER_TOP_RIGHT -> ResizeCornerState.TOP_RIGHT
    HandleSegmentType.RESIZE_CORNER_BOTTOM_LEFT -> ResizeCornerState.BOTTOM_LEFT
    HandleSegmentType.RESIZE_CORNER_BOTTOM_RIGHT -> ResizeCornerState.BOTTOM_RIGHT
    else -> ResizeCornerState.NONE
  }

internal fun captureResizeStartSnapshot(
  entity: Entity,
  panelPSO: PanelSceneObject,
  planeNormal: Vector3,
  startCursorWorldPoint: Vector3,
): ResizeStartSnapshot {
  // Missing components fall back to 1×1 meter dimensions, unit scale and a zero outset, so the
  // snapshot always holds these values.
  val panelDimensionsMeters = entity.tryGetComponent<IsdkPanelDimensions>()?.dimensions ?: Vector2(1f, 1f)
  val initialScale = entity.tryGetComponent<Scale>()?.scale ?: Vector3(1f, 1f, 1f)
  val initialGrabHandle = entity.tryGetComponent<IsdkPanelGrabHandle>()
  // Null when the panel has no display, which leaves the pixel dimensions unknown.
  val panelDimensionsPixels = panelPSO.display?.let { PanelDimensionsPixels(it.widthInPx, it.heightInPx) }
  val outset = initialGrabHandle?.outset ?: Vector4(0f, 0f, 0f, 0f)

  return ResizeStartSnapshot(
    scale = initialScale,
    panelDimensionsMeters = panelDimensionsMeters,
    panelDimensionsPixels = panelDimensionsPixels,
    outset = outset,
    planeNormal = planeNormal,
    startCursorWorldPoint = startCursorWorldPoint,
  )
}

internal fun captureRelayoutResources(
  resizeConfig: IsdkPanelResize,
  panelPSO: PanelSceneObject,
): RelayoutRenderingResources? {
  // Null means relayout rendering is off: either the mode is wrong or the panel lacks a layer or a
  // material. Only the first material receives the crop.
  if (resizeConfig.resizeMode != ResizeMode.Relayout) return null
  val layer = panelPSO.layer ?: return null
  val material = panelPSO.getMaterials()?.firstOrNull() ?: return null
  // Defaults to None when there is no shape config. The clip functions skip any panel whose stereo
  // mode is not None.
  val stereoMode = panelPSO.panelShapeConfig?.stereoMode ?: StereoMode.None
  return RelayoutRenderingResources(layer = layer, material = material, stereoMode = stereoMode)
}

/**
 * Clips the composited panel layer to the region starting at (`offsetX`, `offsetY`) with size
 * `cropRatioX × cropRatioY`, in [0, 1] panel UV space.
 */
private fun applyLayerClip(
  resources: RelayoutRenderingResources,
  cropRatioX: Float,
  cropRatioY: Float,
  offsetX: Float,
  offsetY: Float,
) {
  // setClip takes the top-left and bottom-right corners of the visible region.
  val topLeft = Vector2(offsetX, offsetY)
  // For example, a ratio of 0.5 with an offset of 0.25 clips to the corners (0.25, 0.25) and
  // (0.75, 0.75).
  val bottomRight = Vector2(offsetX + cropRatioX, offsetY + cropRatioY)
  resources.layer.setClip(topLeft, bottomRight)
}

internal fun applyRelayoutClipEffect(
  relayoutResources: RelayoutRenderingResources?,
  appliedScale: Vector3,
  startScale: Vector3,
) {
  relayoutResources ?: return
  if (relayoutResources.stereoMode != StereoMode.None) return
  // Each ratio compares the applied scale with the scale at drag start; a value below 1 means the
  // panel shrank on that axis.
  val cropRatioX = appliedScale.x / startScale.x
  val cropRatioY = appliedScale.y / startScale.y
  // If neither axis shrank, no crop is needed and the full region is restored. The negated form
  // also sends NaN ratios to the reset.
  if (!(cropRatioX < 1f) && !(cropRatioY < 1f)) {
    resetRelayoutClipEffect(relayoutResources)
    return
  }

  // This centers the crop: a ratio of 0.6 gives an offset of 0.2, which keeps UV 0.2 to 0.8
  // visible.
  val offsetX = (1f - cropRatioX) / 2f
  val offsetY = (1f - cropRatioY) / 2f
  applyLayerClip(relayoutResources, cropRatioX, cropRatioY, offsetX, offsetY)
  // Crop the base albedo texture to the same centered region as the layer clip.
  relayoutResources.material.setAttribute("albedoUVTransformM00", Vector4(cropRatioX, 0f, offsetX, 0f))
  // Together with the M00 row, this gives u' = cropRatioX·u + offsetX and v' = cropRatioY·v +
  // offsetY, mapping the full 0–1 range onto the same window the layer clip shows.
  relayoutResources.material.setAttribute("albedoUVTransformM10", Vector4(0f, cropRatioY, offsetY, 0f))
}

/**
 * Clears both the layer clip and the base albedo UV transform set by [applyRelayoutClipEffect],
 * resetting them to the full, untransformed region.
 */
internal fun resetRelayoutClipEffect(relayoutResources: RelayoutRenderingResources?) {
  relayoutResources ?: return
  if (relayoutResources.stereoMode != StereoMode.None) return
  // Identity corners and identity UV rows undo any crop.
  relayoutResources.layer.setClip(Vector2(0f, 0f), Vector2(1f, 1f))
  relayoutResources.material.setAttribute("albedoUVTransformM00", Vector4(1f, 0f, 0f, 0f))
  relayoutResources.material.setAttribute("albedoUVTransformM10", Vector4(0f, 1f, 0f, 0f))
}

internal fun applyRelayoutHandleOutset(
  entity: Entity,
  startSnapshot: ResizeStartSnapshot,
  computedDimensions: Vector2,
) {
  // The original world size is the meter dimensions times the scale at drag start.
  val originalWidth = startSnapshot.panelDimensionsMeters.x * startSnapshot.scale.x
  val originalHeight = startSnapshot.panelDimensionsMeters.y * startSnapshot.scale.y
  // Only growth past the original size widens the outset, and half the extra goes to each side.
  // For example, a width going from 1.0 m to 1.4 m adds 0.2 to both the x and z outsets.
  val extraWidth = if (computedDimensions.x > originalWidth) (computedDimensions.x - originalWidth) / 2f else 0f
  val extraHeight = if (computedDimensions.y > originalHeight) (computedDimensions.y - originalHeight) / 2f else 0f
  if (extraWidth > 0f || extraHeight > 0f) {
    // x and z take the extra width, and y and w take the extra height. Each is added to the
    // starting outset, not the current one, so repeated frames do not pile up.
    val newOutset = Vector4(
      startSnapshot.outset.x + extraWidth,
      startSnapshot.outset.y + extraHeight,
      startSnapshot.outset.z + extraWidth,
      startSnapshot.outset.w + extraHeight,
    )
    // All other fields are copied from the current component and only the outset changes. An
    // entity without a grab handle is left alone.
    entity.tryGetComponent<IsdkPanelGrabHandle>()?.let {
      entity.setComponent(
        IsdkPanelGrabHandle(
          it.grabHandleCollisionWidths,
          it.resizeCornerCollisionSizes,
          it.resizeCornerCollisionInset,
          newOutset,
          it.zOffset,
          it.color,
          it.scaleFactor,
        )
      )
    }
  } else {
    // When no axis grew, the outset returns to its starting value.
    resetRelayoutHandleOutset(entity, startSnapshot.outset)
  }
}

internal fun resetRelayoutHandleOutset(entity: Entity, originalOutset: Vector4) {
  entity.tryGetComponent<IsdkPanelGrabHandle>()?.let {
    entity.setComponent(
      IsdkPanelGrabHandle(
        it.grabHandleCollisionWidths,
        it.resizeCornerCollisionSizes,
        it.resizeCornerCollisionInset,
        originalOutset,
        it.zOffset,
        it.color,
        it.scaleFactor,
      )
    )
  }
}
