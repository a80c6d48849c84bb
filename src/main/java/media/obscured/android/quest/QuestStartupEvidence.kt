/*
 * Records startup progress in private shared preferences so that the next launch can tell whether
 * the last one failed. begin() reads any armed leftovers as a QuestStartupFailure and then re-arms
 * with the new identity. mark() updates the stage and complete() disarms. capture(), which the
 * installed crash handler calls, records the error category and re-arms. Every stored string first
 * passes through a character filter.
 */
package media.obscured.android.quest

import android.content.Context
import android.os.Process
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess

class QuestStartupEvidence internal constructor(
  private val preferences: QuestStartupPreferences,
) {
  constructor(context: Context) : this(
    SharedQuestStartupPreferences(
      context.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
      ),
    ),
  )
  /**
   * Makes installCrashHandler wrap the default handler at most once per instance, so repeated
   * calls never chain this handler onto itself.
   */
  private val crashHandlerInstalled = AtomicBoolean(false)
  fun begin(
    clientVersion: String,
    buildCommit: String,
  ): QuestStartupFailure? {
    // Still armed means the previous launch never reached complete().
    val previous =
      if (preferences.boolean(KEY_ARMED)) {
        // Blank stored values fall back to fixed labels, while identity fields stay empty if they
        // were never written.
        QuestStartupFailure(
          stage = safeStage(preferences.string(KEY_STAGE)).ifBlank { "unknown_startup_stage" },
          errorCategory =
            safeCategory(preferences.string(KEY_ERROR_CATEGORY)).ifBlank { "process_ended" },
          clientVersion = safeIdentity(preferences.string(KEY_CLIENT_VERSION)),
          buildCommit = safeIdentity(preferences.string(KEY_BUILD_COMMIT)),
        )
      } else {
        null
      }
    // Clearing the old category and stage means a failure is reported only once, unless this
    // launch fails too.
    preferences.write(
      strings =
        mapOf(
          KEY_STAGE to "application_created",
          KEY_ERROR_CATEGORY to "",
          KEY_CLIENT_VERSION to safeIdentity(clientVersion),
          KEY_BUILD_COMMIT to safeIdentity(buildCommit),
        ),
      booleans = mapOf(KEY_ARMED to true),
    )
    return previous
  }

  /**
   * Write failures are swallowed, so stage tracking can never interrupt startup.
   */
  fun mark(stage: String) {
    runCatching { preferences.write(mapOf(KEY_STAGE to safeStage(stage))) }
  }

  fun capture(error: Throwable) {
    runCatching {
      // Because this re-arms, a crash after complete() is still reported by the next begin(), with
      // the stage left as ui_stable.
      preferences.write(
        strings = mapOf(KEY_ERROR_CATEGORY to safeCategory(error.javaClass.simpleName)),
        booleans = mapOf(KEY_ARMED to true),
      )
    }
  }

  fun complete() {
    runCatching {
      preferences.write(
        strings = mapOf(KEY_STAGE to "ui_stable", KEY_ERROR_CATEGORY to ""),
        booleans = mapOf(KEY_ARMED to false),
      )
    }
  }

  fun installCrashHandler(onCrash: (Throwable) -> Unit = { }) {
    if (!crashHandlerInstalled.compareAndSet(false, true)) return
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    // Records the error and runs onCrash, ignoring any failures in either, then hands control to
    // the earlier handler or, if there was none, ends the process itself.
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      runCatching { capture(error) }
      runCatching { onCrash(error) }
      if (previous != null) {
        previous.uncaughtException(thread, error)
      } else {
        Process.killProcess(Process.myPid())
        exitProcess(10)
      }
    }
  }

  /**
   * For example, "UI Ready!" lowercases to "ui ready!", each disallowed run becomes an underscore
   * to give "ui_ready_", and trimming yields "ui_ready", capped at 64 characters.
   */
  private fun safeStage(value: String): String =
    value
      .lowercase()
      .replace(Regex("[^a-z0-9_]+"), "_")
      .trim('_')
      .take(64)

  /**
   * Keeps case and dots and does no trimming, so an empty simple name, as anonymous classes have,
   * leaves the category blank and begin() reports process_ended.
   */
  private fun safeCategory(value: String): String =
    value.replace(Regex("[^A-Za-z0-9_.]+"), "_").take(80)

  private fun safeIdentity(value: String): String =
    value.replace(Regex("[^A-Za-z0-9._-]+"), "_").take(80)

  private companion object {
    const val PREFERENCES_NAME = "quest_startup_evidence_v1"
    const val KEY_ARMED = "armed"
    const val KEY_STAGE = "stage"
    const val KEY_ERROR_CATEGORY = "error_category"
    const val KEY_CLIENT_VERSION = "client_version"
    const val KEY_BUILD_COMMIT = "build_commit"
  }
}
