/*
 * Backs QuestCrashPreferences with SharedPreferences, reading missing keys as an empty string or
 * false.
 */
package media.obscured.android.quest

import android.content.SharedPreferences

internal class SharedQuestCrashPreferences(private val preferences: SharedPreferences) : QuestCrashPreferences {
  override fun string(key: String): String = preferences.getString(key, "").orEmpty()

  override fun boolean(key: String): Boolean = preferences.getBoolean(key, false)

  override fun write(
    strings: Map<String, String>,
    booleans: Map<String, Boolean>,
  ) {
    // All values go into one editor, and commit() writes synchronously, so they are stored
    // together before write returns.
    preferences.edit().apply {
      strings.forEach { (key, value) -> putString(key, value) }
      booleans.forEach { (key, value) -> putBoolean(key, value) }
      commit()
    }
  }
}
