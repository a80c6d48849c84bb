package media.obscured.android.data

/**
 * One recorded diagnostics event. details values are already made safe text by DiagnosticsStore;
 * sequence is unique for the life of the store.
 */
data class DiagnosticEvent(
    val wallTime: String,
    val elapsedMs: Long,
    val category: String,
    val name: String,
    val details: Map<String, String>,
    val sequence: Long,
)
