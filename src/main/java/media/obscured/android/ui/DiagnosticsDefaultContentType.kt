/*
 * Content-type function that returns null for every item it is given.
 */
package media.obscured.android.ui

internal object DiagnosticsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
