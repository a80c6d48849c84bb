/*
 * Turns a repository into a reference to its session check used before a PIN resume.
 */
package media.obscured.android.quest

import media.obscured.android.data.ObscuredRepository

internal val validateSessionForResumeRef: (ObscuredRepository) -> suspend () -> Boolean =
    { repo: ObscuredRepository -> repo::validateSessionForResume }
