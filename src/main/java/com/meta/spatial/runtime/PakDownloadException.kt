/*
 * Signals a failed pak download, carrying the DownloadError that also forms its message.
 */
package com.meta.spatial.runtime

public class PakDownloadException(
    public val error: DownloadError,
) : RuntimeException("Pak download failed: $error")
