/*
 * Stages the view model sets while searching for or verifying a server.
 */
package media.obscured.android.ui

internal enum class ConnectionPhase { IDLE, SEARCHING, FOUND, NONE, CONNECTING, FAILED }
