/*
 * Keeps a size-capped text record of recent playback in key-value preferences so that the next
 * process can report it. begin runs at process start: if the last run left "running" set, it moves
 * that run's "current" text into "previous", then resets the keys. snapshot rewrites "current"
 * from a context and a list of events, and captureManagedException adds an exception category.
 * cleanShutdown clears the flag, so only runs that end without it are carried over. previousExport
 * reads the carried-over text.
 */
package media.obscured.android.quest

import android.content.Context
import java.security.MessageDigest
import media.obscured.android.data.DiagnosticEvent

/**
 * Small persistent buffer of recent, sanitized playback evidence that is carried over to the next process.
 * Server and media identities are kept only as SHA-256 fingerprints.
 */
class QuestCrashEvidence(private val preferences: QuestCrashPreferences) {

    constructor(context: Context) : this(
        SharedQuestCrashPreferences(
            context.getSharedPreferences("quest_crash_evidence_v1", Context.MODE_PRIVATE),
        ),
    )

    /**
     * A "running" flag still true here means the last process never reached cleanShutdown.
     */
    fun begin() {
        if (preferences.boolean("running")) {
            val prior = preferences.string("current").takeLast(MAX_CHARS)
            if (prior.isNotBlank()) {
                // With no category recorded by captureManagedException, the process is assumed to
                // have ended some other way.
                val category = preferences.string("crash_category").ifBlank {
                    "prior_process_ended_without_managed_exception"
                }
                preferences.write(
                    mapOf("previous" to "Previous process: $category\n$prior".takeLast(MAX_CHARS)),
                )
            }
        }
        // The reset happens on every start, but "previous" is left alone, so it keeps the last
        // carried-over report until a newer one replaces it.
        preferences.write(
            strings = mapOf("crash_category" to "", "current" to ""),
            booleans = mapOf("running" to true),
        )
    }

    fun snapshot(context: QuestCrashContext, events: List<DiagnosticEvent>) {
        val header = buildString {
            appendLine("Quest recent evidence v1")
            append("client=").append(safeToken(context.clientVersion))
            append(" build=").append(safeToken(context.buildCommit))
            appendLine()
            append("serverFingerprint=").append(fingerprint(context.serverIdentity))
            append(" mediaFingerprint=").append(fingerprint(context.mediaId))
            appendLine()
            append("player=").append(safeToken(context.playerState))
            // Negative positions are written as 0, and NaN or infinite floats are written as 0.
            append(" positionMs=").append(context.positionMs.coerceAtLeast(0))
            append(" aspectRatio=").append(context.aspectRatio.takeIf { it.isFinite() } ?: 0f)
            append(" screenLongEdgeMeters=").append(context.screenLongEdgeMeters.takeIf { it.isFinite() } ?: 0f)
            append(" repeatEnabled=").append(context.repeatEnabled)
            append(" repeatA=").append(context.repeatA?.coerceAtLeast(0) ?: "-")
            append(" repeatB=").append(context.repeatB?.coerceAtLeast(0) ?: "-")
            appendLine()
        }
        // Only these detail keys are kept, and every other key in an event's details is dropped.
        val allowed = setOf(
            "positionMs",
            "playbackErrorCategory",
            "errorCategory",
            "longEdgeMeters",
            "aspectRatio",
            "outputBytes",
            "retryNumber",
            "attempt",
            "phase",
            "platform",
        )
        // Keeps at most the last 48 events from the four listed categories, one per line.
        val recent = events
            .filter { it.category in setOf("Playback", "QuestScreen", "QuestStartup", "ResumeState") }
            .takeLast(48)
            .joinToString("\n") { event ->
                buildString {
                    append(safeToken(event.wallTime)).append(' ')
                    append(safeToken(event.category)).append('/')
                    append(safeToken(event.name))
                    event.details
                        .filterKeys { it in allowed }
                        .forEach { (key, value) ->
                            append(' ').append(safeToken(key)).append('=')
                            append(safeToken(value))
                        }
                }.trim()
            }
        // takeLast keeps the end of the text, so if there are many long event lines, the header at
        // the start is cut first.
        preferences.write(mapOf("current" to (header + recent).takeLast(MAX_CHARS)))
    }

    fun captureManagedException(
        error: Throwable,
        context: QuestCrashContext,
        events: List<DiagnosticEvent>,
    ) {
        // The snapshot is taken before the category is written, and begin later pairs the two.
        snapshot(context, events)
        preferences.write(mapOf("crash_category" to safeToken(error::class.java.simpleName)))
    }

    fun cleanShutdown() {
        preferences.write(booleans = mapOf("running" to false))
    }

    fun previousExport(): String = preferences.string("previous").takeLast(MAX_CHARS)

    /**
     * Each run of disallowed characters becomes one underscore, then the result is cut to 80
     * characters, for example "Paused State!" becomes "Paused_State_".
     */
    private fun safeToken(value: String): String =
        value.replace(Regex("[^A-Za-z0-9._:+-]+"), "_").take(80)

    /**
     * Produces 16 hex characters from the first 8 bytes of the SHA-256 digest of the UTF-8 text,
     * or "none" when the text is blank.
     */
    private fun fingerprint(value: String): String {
        if (value.isBlank()) return "none"
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }

    private companion object {
        /**
         * The cap applies to every stored and exported string.
         */
        const val MAX_CHARS = 16_384
    }
}
