/*
 * Declares the exception signalling expired authentication, with a fixed message.
 */
package media.obscured.android.data

internal class AuthenticationExpiredException : Exception("Authentication expired")
