package media.obscured.android.quest

/**
 * The key-value store that QuestStartupEvidence keeps its startup record in.
 */
internal interface QuestStartupPreferences {
    fun string(key: String): String

    fun boolean(key: String): Boolean

    fun write(
        strings: Map<String, String> = emptyMap(),
        booleans: Map<String, Boolean> = emptyMap(),
    )
}
