/*
 * Exception with a fixed message and no cause for a rejected paired-device credential.
 */
package media.obscured.android.data

class DeviceCredentialRejectedException : Exception("The paired-device credential was rejected.")
