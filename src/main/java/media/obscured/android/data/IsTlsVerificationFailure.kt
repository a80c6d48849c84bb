package media.obscured.android.data

/**
 * True when the server's certificate or name failed verification, as opposed to another TLS or
 * transport failure.
 */
internal fun Throwable.isTlsVerificationFailure(): Boolean =
    tlsFailureReason(this) in setOf("CertificateRejected", "PeerUnverified")
