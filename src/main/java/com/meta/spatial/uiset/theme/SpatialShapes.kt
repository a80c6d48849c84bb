/*
 * Defines the rounded-corner shapes used by the spatial UI theme. Each shape defaults to a
 * RoundedCornerShape whose radius comes from SpatialShapeSizes.
 */
package com.meta.spatial.uiset.theme

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape

/**
 * As a data class, copy can replace one shape and keep the other defaults.
 */
data class SpatialShapes(
    val threeXS: CornerBasedShape = RoundedCornerShape(SpatialShapeSizes.threeXS),
    val xSmall: CornerBasedShape = RoundedCornerShape(SpatialShapeSizes.xSmall),
    val small: CornerBasedShape = RoundedCornerShape(SpatialShapeSizes.small),
    val medium: CornerBasedShape = RoundedCornerShape(SpatialShapeSizes.medium),
    val large: CornerBasedShape = RoundedCornerShape(SpatialShapeSizes.xLarge),
    val xLarge: CornerBasedShape = RoundedCornerShape(SpatialShapeSizes.twoXL),
)
