/*
 * Each execute asks the spatial interface to reset its data model.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

public class ResetDataModelSystem(public val spatial: SpatialInterface) : SystemBase() {
  override fun execute() {
    spatial.dataModelReset()
  }
}
