/*
 * Exception with a fixed message saying a server's security identity changed.
 */
package media.obscured.android.data

class ServerIdentityChangedException : Exception("The security identity of this Obscured Media server has changed.")
