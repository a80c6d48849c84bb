package media.obscured.android.data

/**
 * Measures the span from a play tap, or a scheduled reconnect, to the stream's first byte and the
 * first rendered frame. Each mark is reported once per span; firstByte and firstFrame return the
 * event name and details to record, or null when there is nothing to report.
 */
internal class PlaybackTimingTracker(private val clock: () -> Long) {
    private var startedMs = 0L
    private var trigger = ""
    private var firstByteReported = true
    private var firstFrameReported = true

    @Synchronized
    fun startPlay() = start("play")

    @Synchronized
    fun startReconnect() = start("reconnect")

    @Synchronized
    fun firstByte(): Pair<String, Map<String, Any?>>? {
        if (firstByteReported) return null
        firstByteReported = true
        return "FirstByteReceived" to mapOf("trigger" to trigger, "sinceStartMs" to clock() - startedMs)
    }

    @Synchronized
    fun firstFrame(): Pair<String, Map<String, Any?>>? {
        if (firstFrameReported) return null
        firstFrameReported = true
        // A frame ends the span, so a late first byte is no longer reported.
        firstByteReported = true
        return "FirstFrameRendered" to mapOf("trigger" to trigger, "sinceStartMs" to clock() - startedMs)
    }

    private fun start(kind: String) {
        startedMs = clock()
        trigger = kind
        firstByteReported = false
        firstFrameReported = false
    }
}
