package media.obscured.android.data

/**
 * The correlators of a traced cast request, attached to each of its network events.
 */
internal fun CastRequestTrace.castTraceDetails(): Map<String, Any?> = mapOf(
    "castAttemptId" to castAttemptId,
    "clientRequestId" to clientRequestId,
    "requestSequence" to requestSequence,
    "serverRequestId" to serverRequestId,
)
