/*
 * Fixed pixels-per-degree figures, one Float per listed device constant.
 */
package com.meta.spatial.runtime

enum class PixelsPerDegree(val value: Float) {

    Quest3(25.0f),
    Quest3S(22.67f),
    Quest2(20.0f),
    QuestPro(22.0f);
}
