package com.meta.spatial.uiset.theme.icons.regular

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/** A regular icon: [pathBuilder] drawn as a 2-unit stroke on a 24 by 24 grid; Icon tints it. */
internal fun strokeIcon(name: String, pathBuilder: PathBuilder.() -> Unit): ImageVector =
  ImageVector.Builder(
          name = name,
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
          pathBuilder = pathBuilder,
      )
      .build()
