package com.meta.spatial.uiset.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Text styles for the spatial UI set, supplied through [LocalTypography]. */
data class SpatialTypography(
    /** Dialog titles */
    val headline3Strong: TextStyle =
        TextStyle(fontSize = 20.sp, lineHeight = 24.sp, fontWeight = FontWeight.Bold),
    /** Labels, item titles and field text */
    val body1: TextStyle =
        TextStyle(fontSize = 16.sp, lineHeight = 20.sp, fontWeight = FontWeight.Normal),
    /** The strong form of [body1], for section headers and selected tiles */
    val body1Strong: TextStyle =
        TextStyle(fontSize = 16.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold),
    /** Descriptions, subtitles and helper text */
    val body2: TextStyle =
        TextStyle(fontSize = 14.sp, lineHeight = 18.sp, fontWeight = FontWeight.Normal),
)

/** Static local: outside any provider it yields SpatialTypography(). */
val LocalTypography = staticCompositionLocalOf { SpatialTypography() }
