/*
 * Defines a serializable enum with exactly two constants, FULL and FAMILY.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
enum class LibraryScope { FULL, FAMILY }
