package media.obscured.android.quest

/**
 * The key-value store that QuestCrashEvidence keeps its evidence in.
 */
interface QuestCrashPreferences {
    fun string(key: String): String

    fun boolean(key: String): Boolean

    fun write(
        strings: Map<String, String> = emptyMap(),
        booleans: Map<String, Boolean> = emptyMap(),
    )
}
