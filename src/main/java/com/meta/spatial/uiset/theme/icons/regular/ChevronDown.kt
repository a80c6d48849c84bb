package com.meta.spatial.uiset.theme.icons.regular

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.theme.icons.SpatialIcons

private var cachedChevronDown: ImageVector? = null

/** A downward chevron. Drawn as a 2-unit stroke on a 24 by 24 grid; Icon tints it. */
val SpatialIcons.Regular.chevronDown: ImageVector
  get() =
      cachedChevronDown
          ?: ImageVector.Builder(
                  name = "Regular.chevronDown",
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
                moveTo(6f, 9f)
                lineTo(12f, 15f)
                lineTo(18f, 9f)
              }
              .build()
              .also { cachedChevronDown = it }
