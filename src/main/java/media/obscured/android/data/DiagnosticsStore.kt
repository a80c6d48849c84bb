/*
 * Keeps a bounded, redacted in-memory log of diagnostic events and turns it into a plain-text
 * report. Every path ends in record. It adds scan and cast-attempt scope, drops or redacts
 * sensitive details, appends the event to the rolling events flow, and copies casting events into
 * separate bounded stores so they outlive the rolling list. recordException turns throwables into
 * events, beginCastAttempt sets the attempt id that record stamps onto later events, and the
 * playback helpers send timing marks through record. exportText merges all stores under a
 * character budget, with failures first, and the methods that touch the shared collections
 * synchronize on the instance.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.time.Instant
import java.util.Collections
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * capacity bounds only the rolling events list; each side store below has its own fixed limit.
 */
class DiagnosticsStore(private val capacity: Int = 3200) {
    /**
     * Empty means no attempt is running; while it is non-blank, record adds it to every event as
     * castAttemptId.
     */
    @Volatile
    var castAttemptId: String = ""
        private set

    /**
     * Repeat counts per casting failure fingerprint, in insertion order, so the first key is the
     * oldest when the map is trimmed to 64.
     */
    private val castingFailures = LinkedHashMap<String, Int>()

    @Synchronized
    fun beginCastAttempt(attemptId: String = "cast-${UUID.randomUUID()
        .toString()
        .replace("-", "")}"): String {
        // The default is "cast-" followed by the UUID's 32 lowercase hex digits with the dashes
        // removed. Any other form, including uppercase hex, fails require with
        // IllegalArgumentException and leaves the current id unchanged.
        require(attemptId.matches(Regex("^cast-[0-9a-f]{32}$")))
        castAttemptId = attemptId
        return attemptId
    }

    @Synchronized
    fun endCastAttempt(attemptId: String) {
        // Only a matching id clears the field, so a late end call for an earlier attempt cannot
        // wipe out a newer attempt started since.
        if (castAttemptId == attemptId) castAttemptId = ""
    }

    @Synchronized
    fun recordException(category: String, name: String, error: Throwable,
                        details: Map<String, Any?> = emptyMap()) {
        // Casting failures are recorded as one compact, deduplicated event; every other category
        // gets the full cause chain in the loop below.
        if (category.startsWith("Casting")) {
            val chain = mutableListOf<Throwable>()
            var current: Throwable? = error
            // Walks at most six throwables down the cause chain; the identity check stops at a
            // cause that points back to one already seen.
            while (current != null && chain.size < 6 && chain.none { it === current }) {
                chain += current
                current = current.cause
            }
            // Only the app's own and network frames, at most four.
            val root = chain.flatMap { it.stackTrace.toList() }
                .distinct()
                .filter {
                    it.className.startsWith("media.obscured.") || it.className.startsWith("android.net.")
                }
                .take(4)
            // A non-blank castAttemptId in details takes precedence; otherwise the running
            // attempt's id is used, which may be empty.
            val decisiveCastingContext = (details["castAttemptId"]
                ?.toString()
                ?.takeIf(String::isNotBlank) ?: castAttemptId)
            val decisiveClientRequestId = details["clientRequestId"]?.toString().orEmpty()
            val decisiveMediaFingerprint = details["mediaFingerprint"]?.toString().orEmpty()
            // The same failure, from the same frames, attempt, request and media, yields the same
            // key. For example, an IOException wrapping a SocketTimeoutException raised twice in
            // one attempt gives the second event repeatCount 2.
            val failureKey =
                listOf(category, name, decisiveCastingContext, decisiveClientRequestId, decisiveMediaFingerprint,
                    chain.joinToString { it.javaClass.name }, root.joinToString()).joinToString("|")
            val repeats = (castingFailures[failureKey] ?: 0) + 1
            castingFailures[failureKey] = repeats
            // Each call adds at most one new key, so dropping the first (oldest-inserted) key
            // keeps the map at 64 entries; a key seen again keeps its original position.
            if (castingFailures.size > 64) {
                val oldest = castingFailures.keys.first()
                castingFailures.remove(oldest)
            }
            // chain.last() is the deepest cause kept. IOException wrapping SocketTimeoutException
            // gives errorCategory IOException and rootErrorCategory SocketTimeoutException. These
            // keys overwrite any same-named keys in details.
            record(category, name, details + mapOf("errorCategory" to error.javaClass.simpleName,
                "rootErrorCategory" to chain.last().javaClass.simpleName, "repeatCount" to repeats,
                "rootErrorMessage" to redactDiagnosticText(chain.last().message.orEmpty()),
                "errorMessage" to redactDiagnosticText(error.message.orEmpty())))
            // Frames are written only the first time a key is seen, so a failure repeating in a
            // loop adds a single event per repeat.
            if (repeats == 1) {
                root.forEachIndexed { i, frame ->
                    record(category, "ExceptionFrame",
                        mapOf("failureEvent" to name, "frameIndex" to i, "sourceFrame" to frame.toString()))
                }
            }
            return
        }
        var current: Throwable? = error
        var depth = 0
        val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        // Identity-based visited set; up to six causes, each producing one summary event and up to
        // 32 frame events, so at most 198 events per call. Full class names are used here, unlike
        // the simple names in the casting branch.
        while (current != null && depth < 6 && visited.add(current)) {
            record(category, name, details + mapOf("causeDepth" to depth,
                "errorCategory" to current.javaClass.name,
                "errorMessage" to redactDiagnosticText(current.message.orEmpty())))
            current.stackTrace.take(32).forEachIndexed { index, frame ->
                record(category, "ExceptionFrame", details + mapOf("failureEvent" to name,
                    "causeDepth" to depth, "frameIndex" to index, "sourceFrame" to frame.toString()))
            }
            current = current.cause
            depth++
        }
    }

    /**
     * By the time this runs, detail values are strings from safeValue. A missing outcome counts as
     * a failure, because null is not in the set.
     */
    private fun isFailedCastAttemptEvent(event: DiagnosticEvent) =
        event.category.startsWith("Casting") &&
                (event.name.endsWith("Failed") || event.name.endsWith("Cancelled") ||
                        event.name.endsWith("TimedOut") || (event.name == "AttemptCompleted" &&
                        event.details["outcome"] !in setOf("cast_started", "secure_cast_sent")))

    /**
     * The status is parsed from its string form, so "404" makes the event blocking, while "200" or
     * a non-numeric value does not.
     */
    private fun isBlockingCastEvent(event: DiagnosticEvent) =
        (event.category == "Authentication" && event.name in setOf("PinRecoveryRejected",
            "PinRecoveryPending", "PinLockRegistrationUnavailable", "InvalidationDetected")) ||
                isFailedCastAttemptEvent(event) ||
                (event.category.startsWith("Casting") && ((event.name in setOf("ControlRejected",
                    "ControlUnavailable", "ReceiverConnectionLost")) ||
                        (event.name == "ApiApplicationResponse" &&
                                (event.details["status"] as String?)?.toIntOrNull()
                                    ?.let { it >= 400 } == true)))

    /**
     * Added to Casting events only when above zero; clear does not reset it.
     */
    @Volatile
    var scanGeneration: Long = 0
    /**
     * Each event's elapsedMs is measured from construction on the monotonic clock, so wall-clock
     * changes do not skew it.
     */
    private val started = SystemClock.elapsedRealtime()
    /**
     * Zero means no tap has been marked yet; sincePlayTapMs relies on this.
     */
    private val playTap = AtomicLong(0)

    private val playbackTiming = PlaybackTimingTracker(SystemClock::elapsedRealtime)

    /**
     * Each record replaces the whole list, so collectors receive a new snapshot for each event.
     */
    private val mutableEvents = MutableStateFlow<List<DiagnosticEvent>>(emptyList())
    val events: StateFlow<List<DiagnosticEvent>> = mutableEvents.asStateFlow()
    /**
     * Strictly increasing and never reset by clear; export uses it as each event's identity when
     * deduplicating across stores.
     */
    private var eventSequence = 0L
    /**
     * These three counters are reported in the export header; nonzero values mean some detail was
     * dropped.
     */
    private var omittedEvents = 0L
    private var priorityEvicted = 0L
    private var essentialEvicted = 0L
    /**
     * Strings redacted case-insensitively in every non-numeric value; once more than 512 are held,
     * the oldest inserted is removed first.
     */
    private val protectedText = LinkedHashSet<String>()
    private val scanEvidence = mutableListOf<DiagnosticEvent>()
    /**
     * Latest event per exact key; the key is built in record.
     */
    private val castingEvidence = LinkedHashMap<String, DiagnosticEvent>()
    /**
     * Latest blocking event per category, name, attempt and action, capped at 64.
     */
    private val blockingCastingEvidence = LinkedHashMap<String, DiagnosticEvent>()
    /**
     * Per-attempt timelines keyed by castAttemptId, up to 128 events each and 32 attempts.
     */
    private val essentialCastEvidence = LinkedHashMap<String, MutableList<DiagnosticEvent>>()
    /**
     * Attempt ids that saw a failure; export prints only these timelines, and eviction prefers to
     * keep them.
     */
    private val failedCastAttempts = LinkedHashSet<String>()
    private val completedCastAttempts = LinkedHashSet<String>()

    // Casting event names kept as scalar evidence outside the rolling timeline.
    private val castingPriorityNames = setOf("CapabilityStarted", "CapabilityResponse",
        "CapabilityCompleted", "CapabilityCheckFailed", "ReceiverPresentation",
        "ReceiverConnectStarted", "ReceiverConnectSucceeded", "ReceiverConnectFailed",
        "ReceiverConnectionLost", "MediaPrepareStarted", "MediaRequestCreated",
        "MediaLoadStarted", "MediaLoadResult", "CastFailed", "CastPreparationPending",
        "CastPreparationTransportFailed", "CastSessionRequestCreated",
        "CastSessionRequestDispatchStarted", "CastSessionRequestSent",
        "CastSessionResponseReceived", "CastSessionRequestCancelled",
        "CastSessionRequestNetworkFailed", "UndeliveredCastCleanupStarted",
        "UndeliveredCastCleanupCompleted", "UndeliveredCastCleanupFailed",
        "RepeatedCastActionIgnored", "AttemptStarted", "AttemptCompleted", "ControlAttempt",
        "ControlSucceeded", "ControlRejected", "ControlUnavailable", "Stopped",
        "ScanCompleted", "DescriptorFailed")
    // Event names kept in the per-attempt cast timeline.
    private val decisiveCastNames = setOf("AttemptStarted", "ReceiverStateAtCast",
        "MediaPrepareStarted", "CreationStarted", "CastSessionRequestCreated",
        "CastSessionRequestDispatchStarted", "CastSessionRequestSent",
        "CastSessionResponseReceived", "CastSessionRequestCancelled",
        "CastSessionRequestNetworkFailed",
        "CastPreparationTransportFailed", "ApiApplicationResponse", "RepresentationAccepted",
        "MediaRequestCreated", "MediaLoadStarted", "MediaLoadResult", "PlaybackStartFailed",
        "ReplacementCancelled", "NewGrantRevoked",
        "NewGrantCleanupFailed", "CastFailed",
        "UndeliveredCastCleanupStarted", "UndeliveredCastCleanupCompleted",
        "UndeliveredCastCleanupFailed",
        "AttemptCompleted", "ExceptionFrame")
    /**
     * Casting events with these names are also appended to scanEvidence, which keeps the last 256
     * apart from the rolling list.
     */
    private val essentialNames = setOf("ScanOpened", "ScanCompleted", "ProviderStarted",
        "ProviderFinished", "SsdpBindResult", "SsdpBlocked", "SsdpAlternativePath",
        "SsdpRouteFailed", "SsdpRouteSummary", "SsdpTransmissionSummary",
        "SsdpRejectionSummary", "AdvertisementAccepted", "IdentificationStarted",
        "DescriptorResponse", "DescriptorSucceeded", "DescriptorFailed",
        "DeviceIdentity")

    /**
     * Must stay below the property declarations: Kotlin runs initializers in declaration order,
     * and record reads those properties.
     */
    init {
        record("App", "Launch")
    }

    @Synchronized
    fun protect(vararg values: String) {
        // Re-adding a string keeps its old position, so it does not become newer for the 512
        // limit.
        values.filter { it.length >= 3 }.forEach(protectedText::add)
        while (protectedText.size > 512) protectedText.remove(protectedText.first())
    }

    @Synchronized
    fun clear() {
        mutableEvents.value = emptyList()
        scanEvidence.clear()
        castingEvidence.clear()
        blockingCastingEvidence.clear()
        essentialCastEvidence.clear()
        failedCastAttempts.clear()
        completedCastAttempts.clear()
        castingFailures.clear()
        castAttemptId = ""
        omittedEvents = 0
        priorityEvicted = 0
        essentialEvicted = 0
    }

    @Synchronized
    fun record(category: String, name: String, details: Map<String, Any?> = emptyMap()) {
        // Scope keys go first in the merge, so a caller's own scanGeneration or castAttemptId in
        // details overrides them.
        val scopedDetails = if (category.startsWith("Casting") && scanGeneration > 0) {
            mapOf("scanGeneration" to scanGeneration) + details
        } else {
            details
        }
        val attempt = castAttemptId
        val attemptScopedDetails = if (attempt.isNotBlank()) {
            mapOf("castAttemptId" to attempt) + scopedDetails
        } else {
            scopedDetails
        }
        // tokenPresent survives only as a Boolean. Keys are cut to 48 characters, and safeValue
        // turns every value into a String.
        val safeDetails = attemptScopedDetails.filterNot { (key, value) ->
            (sensitiveKey(key) && !(key == "tokenPresent" && value is Boolean)) || privateIdentityKey(key) ||
                (category.startsWith("Casting") && sensitiveCastingKey(key))
        }.mapKeys { it.key.take(48) }.mapValues { safeValue(it.value) }
        val next = mutableEvents.value + DiagnosticEvent(Instant.now().toString(),
            SystemClock.elapsedRealtime() - started, category.take(40), name.take(64),
            safeDetails, ++eventSequence)
        // The list grows by one per call, so trimming drops exactly the oldest event, and
        // omittedEvents counts it.
        mutableEvents.value = if (next.size > capacity) next.takeLast(capacity) else next
        if (next.size > capacity) omittedEvents++
        if (isBlockingCastEvent(next.last())) {
            val blockingCastKey = "$category|$name|${safeDetails["castAttemptId"]}|" +
                safeDetails["action"]
            blockingCastingEvidence.remove(blockingCastKey)
            blockingCastingEvidence[blockingCastKey] = next.last()
            if (blockingCastingEvidence.size > 64) {
                blockingCastingEvidence.remove(blockingCastingEvidence.keys.first())
                priorityEvicted++
            }
        }
        if (category.startsWith("Casting") && (name in castingPriorityNames ||
                category in setOf("CastingLifecycle", "CastingCompatibility", "CastingConsent",
                    "CastingReplacement", "CastingReconciliation") || name in setOf(
                    "ConnectedReceiverMediaRequested", "ApiApplicationResponse"))) {
            // Keep only decisive scalar evidence outside the rolling session timeline.
            val exactCastKey = listOf(category, name, safeDetails["castAttemptId"],
                safeDetails["evidenceId"], safeDetails["diagnosticId"], safeDetails["action"],
                if (category == "CastingLifecycle") eventSequence else "").joinToString("|")
            castingEvidence.remove(exactCastKey)
            castingEvidence[exactCastKey] = next.last()
            if (castingEvidence.size > 1024) {
                castingEvidence.remove(castingEvidence.keys.first())
                priorityEvicted++
            }
        }
        if (category.startsWith("Casting") && name in essentialNames) {
            scanEvidence += next.last()
            if (scanEvidence.size > 256) {
                scanEvidence.removeAt(0)
                priorityEvicted++
            }
        }
        // Every value is a String after safeValue, so this is either the attempt id or empty.
        val concurrentCastId = safeDetails["castAttemptId"].orEmpty()
        if (concurrentCastId.isNotBlank() && isFailedCastAttemptEvent(next.last()))
            failedCastAttempts += concurrentCastId
        if (concurrentCastId.isNotBlank() && category.startsWith("Casting") &&
            name == "AttemptCompleted") completedCastAttempts += concurrentCastId
        if (concurrentCastId.isNotBlank() && category.startsWith("Casting") &&
            (name in decisiveCastNames || category == "CastingLifecycle" ||
                isFailedCastAttemptEvent(next.last()))) {
            val attemptEvidence = essentialCastEvidence.getOrPut(concurrentCastId) { mutableListOf() }
            // At most four ExceptionFrame events per attempt; skipped frames are not counted as
            // evicted.
            if (!(name == "ExceptionFrame" && attemptEvidence.count { it.name == "ExceptionFrame" } >= 4)) {
                attemptEvidence += next.last()
                if (attemptEvidence.size > 128) {
                    attemptEvidence.removeAt(0)
                    essentialEvicted++
                }
            }
            // Eviction order is completed attempts without a failure first, then any completed
            // attempt, then the oldest inserted, never the running attempt. With 33 attempts,
            // where the first failed and the second completed cleanly, the second is removed. The
            // return is taken only if no other attempt is left.
            while (essentialCastEvidence.size > 32) {
                // The running attempt is never evicted.
                val candidates = essentialCastEvidence.keys.filter { it != castAttemptId }
                val oldest = candidates.firstOrNull { it in completedCastAttempts &&
                    it !in failedCastAttempts } ?: candidates.firstOrNull { it in completedCastAttempts } ?:
                    candidates.firstOrNull() ?: return
                // Counts every event in the dropped timeline, not just one.
                essentialEvicted += essentialCastEvidence[oldest]?.size ?: 0
                essentialCastEvidence.remove(oldest)
                failedCastAttempts.remove(oldest)
                completedCastAttempts.remove(oldest)
            }
        }
    }

    /** Tap-to-interaction anchor; the time-to-playable span is measured from here. */
    fun markPlayTap(mediaId: String) {
        // Not synchronized; the AtomicLong lets sincePlayTapMs read the tap time from another
        // thread.
        playTap.set(SystemClock.elapsedRealtime())
        playbackTiming.startPlay()
        record("Playback", "PlayTapped", mapOf("mediaId" to mediaId))
    }

    /** A scheduled reconnect: resume point + retry policy, so delay/attempts are measurable. */
    fun markReconnectStart(mediaId: String, playbackId: String, positionMs: Long, attempt: Int,
        delayMs: Long) {
        // Only the tracker's reconnect state changes here; record adds the event under the lock.
        playbackTiming.startReconnect()
        record("Playback", "ReconnectStarted", mapOf("mediaId" to mediaId, "playbackId" to playbackId,
            "positionMs" to positionMs, "retryNumber" to attempt, "retryDelayMs" to delayMs))
    }

    fun recordStreamFirstByte() {
        // The tracker returns an event name and details, or null, in which case nothing is
        // recorded.
        playbackTiming.firstByte()?.let { record("Playback", it.first, it.second) }
    }

    fun recordRenderedFrame(positionMs: Long) {
        playbackTiming.firstFrame()
            ?.let { record("Playback", it.first, it.second + mapOf("positionMs" to positionMs)) }
    }

    /** Time since the last tap-to-play, for measuring tap-to-first-frame; -1 if none. */
    fun sincePlayTapMs(): Long {
        val tapped = playTap.get()
        // A tap at 10000 ms and a current clock of 12500 ms gives 2500.
        return if (tapped == 0L) -1 else SystemClock.elapsedRealtime() - tapped
    }

    @Synchronized
    fun exportText(maxChars: Int = 512_000): String {
        // Returns "" only when both the rolling list and scanEvidence are empty.
        if (events.value.isEmpty() && scanEvidence.isEmpty()) return ""
        // Reserve room for the header and ending.
        var budget = maxChars.coerceIn(1024, 512_000) - 384
        val lines = mutableListOf<Pair<DiagnosticEvent, String>>()

        // Render every retained event, preserving newest byte-budget retention.
        val decisiveCastEvidence = failedCastAttempts.mapNotNull(essentialCastEvidence::get)
            .sortedByDescending { it.lastOrNull()?.sequence ?: 0L }
            .flatMap { group -> group.sortedBy { it.sequence } }
        // Candidates are listed in priority order, and distinctBy keeps the first copy, so an
        // event held in several stores is budgeted once, at its highest priority.
        val exportCandidates = (decisiveCastEvidence + blockingCastingEvidence.values.toList()
            .asReversed() + castingEvidence.values.toList()
            .asReversed() + scanEvidence.asReversed() + events.value.asReversed())
            .distinctBy { it.sequence }
        var omitted = 0
        exportCandidates.forEach { event ->
                val details = event.details.entries.joinToString(" ") { "${it.key}=${it.value}" }
                val line = "${event.wallTime} +${event.elapsedMs}ms ${event.category}/${event.name}${
                    if (details.isBlank()) "" else " $details"}"
                // The extra character pays for the newline. Filling is greedy: a line that does
                // not fit is counted as omitted, but later shorter lines may still fit.
                if (line.length + 1 <= budget) {
                    lines += event to line
                    budget -= line.length + 1
                } else omitted++
            }
        val failedEvents = decisiveCastEvidence.map { it.sequence }.toSet()
        // ScanCompleted is left out here, so it appears in the chronological section even though
        // it is also kept as casting evidence.
        val blockingEvents = (blockingCastingEvidence.values + castingEvidence.values)
            .filter { it.name != "ScanCompleted" }.map { it.sequence }.toSet()
        val failedLines = lines.filter { it.first.sequence in failedEvents }.sortedBy { it.first.sequence }
        // Events that are blocking in their own right come first, newest first within each group.
        val blockingLines = lines.filter { it.first.sequence in blockingEvents &&
            it.first.sequence !in failedEvents }.sortedWith(compareBy<Pair<DiagnosticEvent, String>> {
                if (isBlockingCastEvent(it.first)) 0 else 1
            }.thenByDescending { it.first.sequence })
        val timelineLines = lines.filter { it.first.sequence !in blockingEvents &&
            it.first.sequence !in failedEvents }.sortedBy { it.first.sequence }
        return buildString {
            appendLine("DiagnosticExport BEGIN ringEvicted=$omittedEvents essentialEvicted=$essentialEvicted priorityEvicted=$priorityEvicted exportOmitted=$omitted " +
                    "(nonzero counts indicate incomplete detail)")
            appendLine("Casting summary (failures first; failed timelines chronological)")
            appendLine(failedLines.plus(blockingLines).joinToString("\n") { it.second })
            appendLine("Other events (chronological)")
            appendLine(timelineLines.joinToString("\n") { it.second })
            append("DiagnosticExport END\n")
        }
    }

    // A (lowercased) key that could carry a secret. "pin" is only matched as the whole key.
    private fun sensitiveKey(key: String): Boolean {
        val lowered = key.lowercase()
        if (lowered in setOf("passwordpresent", "passwordlength", "passwordnormalization", "passwordencoding")) return false
        if (lowered == "pin") return true
        return listOf("password", "token", "secret", "credential", "authorization", "cookie",
            "key", "proof", "pepper").any { it in lowered }
    }

    /**
     * Underscores are removed first, so "media_id" and "mediaId" both match "mediaid".
     */
    private fun privateIdentityKey(key: String) = key.lowercase().replace("_", "") in setOf(
        "friendlyname", "displayname", "receivername", "mediaid", "assetid", "catalogueid", "filename",
        "title", "mediapath")

    /**
     * Applied only to Casting categories, with the exemptions checked first. "receiverUrl" is
     * dropped through "url", while "localAddress" is kept despite containing "address".
     */
    private fun sensitiveCastingKey(key: String): Boolean {
        val lowered = key.lowercase().replace("_", "")
        // Correlators and non-secret markers are kept; other identifying keys are dropped.
        if (lowered in setOf("castattemptid", "receiverfingerprint", "requestpath", "localinterface",
                "localaddress", "multicastdestination", "apipresent", "apiinstance")) return false
        return listOf("receivername", "receiverid", "deviceid", "routeid", "castid", "udn", "usn", "ip",
            "address", "location", "url", "descriptor", "soap", "didl", "body", "mediaid", "title",
            "filename", "path").any(lowered::contains)
    }

    /**
     * Numbers and Booleans skip redaction. Strings pass through redactDiagnosticText, then every
     * protected string is replaced, line breaks are flattened so each event stays on one export
     * line, and the result is capped at 256 characters after the replacements.
     */
    private fun safeValue(value: Any?): String {
        if (value == null) return ""
        if (value is Number || value is Boolean) return value.toString()
        return redactDiagnosticText(value.toString()).let { current ->
            protectedText.fold(current) { redacted, secret ->
                redacted.replace(secret, "[private]", ignoreCase = true)
            }
        }.replace('\n', ' ').replace('\r', ' ').take(256)
    }
}
