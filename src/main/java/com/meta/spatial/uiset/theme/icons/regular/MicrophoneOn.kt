package com.meta.spatial.uiset.theme.icons.regular

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.theme.icons.SpatialIcons

private var cachedMicrophoneOn: ImageVector? = null

/** A microphone. Drawn as a 2-unit stroke on a 24 by 24 grid; Icon tints it. */
val SpatialIcons.Regular.microphoneOn: ImageVector
  get() =
      cachedMicrophoneOn
          ?: ImageVector.Builder(
                  name = "Regular.microphoneOn",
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
                moveTo(9f, 6f)
                arcTo(3f, 3f, 0f, false, true, 15f, 6f)
                lineTo(15f, 11f)
                arcTo(3f, 3f, 0f, false, true, 9f, 11f)
                close()
                moveTo(5f, 11f)
                arcTo(7f, 7f, 0f, false, false, 19f, 11f)
                moveTo(12f, 18f)
                lineTo(12f, 21f)
              }
              .build()
              .also { cachedMicrophoneOn = it }
