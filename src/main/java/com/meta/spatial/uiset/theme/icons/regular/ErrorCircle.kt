package com.meta.spatial.uiset.theme.icons.regular

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.theme.icons.SpatialIcons

private var cachedErrorCircle: ImageVector? = null

/** An exclamation mark in a circle. Drawn as a 2-unit stroke on a 24 by 24 grid; Icon tints it. */
val SpatialIcons.Regular.ErrorCircle: ImageVector
  get() =
      cachedErrorCircle
          ?: ImageVector.Builder(
                  name = "Regular.ErrorCircle",
                  defaultWidth = 24.dp,
                  defaultHeight = 24.dp,
                  viewportWidth = 24f,
                  viewportHeight = 24f,
              )
              .path(
                  stroke = SolidColor(Color.Black),
                  strokeLineWidth = 2f,
                  strokeLineCap = StrokeCap.Round,
                  strokeLineJoin = StrokeJoin.Round,
              ) {
                moveTo(3f, 12f)
                arcTo(9f, 9f, 0f, false, true, 21f, 12f)
                arcTo(9f, 9f, 0f, false, true, 3f, 12f)
                close()
                moveTo(12f, 7.5f)
                lineTo(12f, 12.5f)
                moveTo(12f, 16.5f)
                lineTo(12f, 16.5f)
              }
              .build()
              .also { cachedErrorCircle = it }
