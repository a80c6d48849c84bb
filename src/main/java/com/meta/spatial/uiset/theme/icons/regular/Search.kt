package com.meta.spatial.uiset.theme.icons.regular

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.theme.icons.SpatialIcons

private var cachedSearch: ImageVector? = null

/** A magnifying glass. Drawn as a 2-unit stroke on a 24 by 24 grid; Icon tints it. */
val SpatialIcons.Regular.search: ImageVector
  get() =
      cachedSearch
          ?: ImageVector.Builder(
                  name = "Regular.search",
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
                moveTo(4f, 10.5f)
                arcTo(6.5f, 6.5f, 0f, false, true, 17f, 10.5f)
                arcTo(6.5f, 6.5f, 0f, false, true, 4f, 10.5f)
                close()
                moveTo(15.1f, 15.1f)
                lineTo(20f, 20f)
              }
              .build()
              .also { cachedSearch = it }
