/*
 * Lists the six screens that AppUiState can name as current.
 */
package media.obscured.android.ui

enum class AppScreen { CONNECTION, LOGIN, LIBRARY, IMAGE, PLAYER, DIAGNOSTICS }
