/*
 * Guesses a presentation from tokens in a media name and builds the ordered list of presentations
 * offered while tuning. A projection is picked only when an equirect token appears together with
 * exactly one of the 180 or 360 tokens. A stereo layout is picked only when exactly one of the
 * side-by-side or top-bottom token groups matches. questTuneSequence puts the given presentation
 * first, followed by every fixed candidate except that one, with the immersive group ahead when
 * the initial presentation is immersive.
 */
package media.obscured.android.quest

import media.obscured.android.data.RemoteMedia

internal fun questPresentationGuess(media: RemoteMedia): QuestPresentation {
    val tokens = media.name.uppercase().split(Regex("[^A-Z0-9]+"))
    val hasVr180 = tokens.any { it == "VR180" || it == "180" }
    val hasVr360 = tokens.any { it == "360" || it == "VR360" }
    val equirect = tokens.any { it == "EQUIRECT" || it == "EQUIRECTANGULAR" || it == "EQR" }
    val sideBySide = tokens.any {
        it == "SBS" || it == "HSBS" || it == "HALFSBS" || it == "FSBS" || it == "FULLSBS" || it == "LR"
    }
    val topBottom = tokens.any { it == "TB" || it == "TAB" || it == "OU" || it == "OVERUNDER" }
    val projection = when {
        // Example: "Trip_VR180_EQR_SBS" gives EQUIRECT_180 with SIDE_BY_SIDE, while
        // "Trip_180_360_EQR" has both angle tokens and falls back to FLAT.
        equirect && hasVr180 && !hasVr360 -> QuestProjection.EQUIRECT_180
        equirect && hasVr360 && !hasVr180 -> QuestProjection.EQUIRECT_360
        else -> QuestProjection.FLAT
    }
    val stereo = when {
        sideBySide && !topBottom -> QuestStereoLayout.SIDE_BY_SIDE
        topBottom && !sideBySide -> QuestStereoLayout.TOP_BOTTOM
        else -> QuestStereoLayout.MONO
    }
    val sbsPacking = when {
        // Packing stays AUTO unless the layout is side-by-side, which matches the rule fromStored
        // enforces. HSBS wins when both half and full tokens appear.
        stereo != QuestStereoLayout.SIDE_BY_SIDE -> QuestSbsPacking.AUTO
        tokens.any { it == "HSBS" || it == "HALFSBS" } -> QuestSbsPacking.HALF
        tokens.any { it == "FSBS" || it == "FULLSBS" } -> QuestSbsPacking.FULL
        else -> QuestSbsPacking.AUTO
    }
    // Eye order is left at NORMAL because the name is never checked for a reversed order.
    return QuestPresentation(projection, stereo, sbsPacking = sbsPacking)
}

internal fun questTuneSequence(initial: QuestPresentation): List<QuestPresentation> {
    val twoDimensional = listOf(
        QuestPresentation.TWO_D,
        QuestPresentation(stereo = QuestStereoLayout.SIDE_BY_SIDE),
        QuestPresentation(stereo = QuestStereoLayout.SIDE_BY_SIDE, eyeOrder = QuestEyeOrder.REVERSED),
        QuestPresentation(stereo = QuestStereoLayout.SIDE_BY_SIDE, sbsPacking = QuestSbsPacking.HALF),
        QuestPresentation(
            stereo = QuestStereoLayout.SIDE_BY_SIDE,
            eyeOrder = QuestEyeOrder.REVERSED,
            sbsPacking = QuestSbsPacking.HALF,
        ),
        QuestPresentation(stereo = QuestStereoLayout.SIDE_BY_SIDE, sbsPacking = QuestSbsPacking.FULL),
        QuestPresentation(
            stereo = QuestStereoLayout.SIDE_BY_SIDE,
            eyeOrder = QuestEyeOrder.REVERSED,
            sbsPacking = QuestSbsPacking.FULL,
        ),
        QuestPresentation(stereo = QuestStereoLayout.TOP_BOTTOM),
        QuestPresentation(stereo = QuestStereoLayout.TOP_BOTTOM, eyeOrder = QuestEyeOrder.REVERSED),
    )
    val immersive = buildList {
        listOf(QuestProjection.EQUIRECT_180, QuestProjection.EQUIRECT_360).forEach { projection ->
            add(QuestPresentation(projection = projection))
            add(QuestPresentation(projection, QuestStereoLayout.SIDE_BY_SIDE))
            add(QuestPresentation(projection, QuestStereoLayout.SIDE_BY_SIDE, QuestEyeOrder.REVERSED))
            add(QuestPresentation(projection, QuestStereoLayout.TOP_BOTTOM))
            add(QuestPresentation(projection, QuestStereoLayout.TOP_BOTTOM, QuestEyeOrder.REVERSED))
        }
    }
    // There are nine flat candidates and ten immersive ones. filterNot drops the entry equal to
    // initial so it appears only once.
    val remainder = if (initial.isImmersive) immersive + twoDimensional else twoDimensional + immersive
    return listOf(initial) + remainder.filterNot { it == initial }
}
