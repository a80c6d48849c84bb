/*
 * Turns an index into the key computed from the event at that position; lazy layouts need these
 * keys to be unique.
 */
package media.obscured.android.ui

import media.obscured.android.data.DiagnosticEvent

internal class DiagnosticsItemKey(
    private val key: (DiagnosticEvent) -> Any,
    private val items: List<DiagnosticEvent>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
