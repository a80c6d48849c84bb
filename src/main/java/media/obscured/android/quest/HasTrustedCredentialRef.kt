/*
 * Turns a repository into a reference to its trusted-credential check, for the PIN unlock.
 */
package media.obscured.android.quest

import media.obscured.android.data.ObscuredRepository

internal val hasTrustedCredentialRef: (ObscuredRepository) -> () -> Boolean =
    { repo: ObscuredRepository -> repo::hasTrustedCredential }
