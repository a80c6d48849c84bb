/*
 * Turns a list index into the content type that the supplied function gives for that diagnostic
 * event.
 */
package media.obscured.android.ui

import media.obscured.android.data.DiagnosticEvent

internal class DiagnosticsItemContentType(
    private val contentType: (DiagnosticEvent) -> Any?,
    private val items: List<DiagnosticEvent>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
