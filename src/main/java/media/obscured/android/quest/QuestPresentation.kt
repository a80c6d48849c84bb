/*
 * Describes how a video frame is laid out for display (projection, stereo layout, eye order and
 * side-by-side packing) and derives a per-eye aspect ratio from that layout. storedValue joins the
 * four enum names with colons, and fromStored reads them back. fromStored also accepts three-part
 * strings that have no packing value, and returns null for strings it cannot parse or for
 * contradictory combinations.
 */
package media.obscured.android.quest

internal data class QuestPresentation(
    val projection: QuestProjection = QuestProjection.FLAT,
    val stereo: QuestStereoLayout = QuestStereoLayout.MONO,
    val eyeOrder: QuestEyeOrder = QuestEyeOrder.NORMAL,
    val sbsPacking: QuestSbsPacking = QuestSbsPacking.AUTO,
) {
    val isImmersive: Boolean get() = projection != QuestProjection.FLAT

    /**
     * Example: with SIDE_BY_SIDE, AUTO packing, aspect 3.56 and name "movie.SBS", there is no FSBS
     * or HSBS token, so 3.56 ≥ 2.5 counts as full width and gives 1.78 per eye. With TOP_BOTTOM,
     * an aspect of 1.78 gives 3.56.
     */
    fun eyeAspect(sourceDisplayAspect: Float, mediaName: String = ""): Float {
        val eyeAspect = when (stereo) {
            QuestStereoLayout.MONO -> sourceDisplayAspect
            QuestStereoLayout.SIDE_BY_SIDE -> {
                // Splitting on non-alphanumerics turns "Film_HSBS.mkv" into FILM, HSBS and MKV. An
                // empty name gives one empty token, which matches nothing.
                val tokens = mediaName.uppercase().split(Regex("[^A-Z0-9]+"))
                val packedFullWidth = when (sbsPacking) {
                    QuestSbsPacking.FULL -> true
                    QuestSbsPacking.HALF -> false
                    QuestSbsPacking.AUTO -> when {
                        tokens.any { it == "FSBS" || it == "FULLSBS" } -> true
                        tokens.any { it == "HSBS" || it == "HALFSBS" } -> false
                        else -> sourceDisplayAspect >= 2.5f
                    }
                }
                // Half-width flat SBS keeps the source aspect; everything else splits it per eye.
                if (packedFullWidth || projection != QuestProjection.FLAT) {
                    sourceDisplayAspect / 2f
                } else {
                    sourceDisplayAspect
                }
            }
            QuestStereoLayout.TOP_BOTTOM -> sourceDisplayAspect * 2f
        }
        // Fall back to 16:9 when the computed aspect is not usable.
        return eyeAspect.takeIf { it.isFinite() && it in 0.05f..20f }
            ?: (16f / 9f)
    }

    fun storedValue(): String =
        "${projection.name}:${stereo.name}:${eyeOrder.name}:${sbsPacking.name}"

    companion object {
        val TWO_D = QuestPresentation()

        fun fromStored(value: String?): QuestPresentation? {
            if (value == null) return null
            return runCatching {
                val parts = value.split(':')
                // runCatching is inline, so this return exits fromStored itself. An unknown enum
                // name makes valueOf throw, and getOrNull turns that into null.
                if (parts.size !in 3..4) return null
                QuestPresentation(
                    projection = QuestProjection.valueOf(parts[0]),
                    stereo = QuestStereoLayout.valueOf(parts[1]),
                    eyeOrder = QuestEyeOrder.valueOf(parts[2]),
                    sbsPacking = parts.getOrNull(3)?.let(QuestSbsPacking::valueOf) ?: QuestSbsPacking.AUTO,
                )
            }.getOrNull()?.takeIf {
                // Reject combinations that make no sense for the stereo layout.
                (it.stereo != QuestStereoLayout.MONO || it.eyeOrder == QuestEyeOrder.NORMAL) &&
                    (it.stereo == QuestStereoLayout.SIDE_BY_SIDE || it.sbsPacking == QuestSbsPacking.AUTO)
            }
        }
    }
}
