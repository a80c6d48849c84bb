/*
 * An exception subclass whose only data is the message it passes to Exception.
 */
package media.obscured.android.data

class IncompatibleServerException(message: String) : Exception(message)
