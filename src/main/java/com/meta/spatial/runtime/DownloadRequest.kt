package com.meta.spatial.runtime

import android.net.Uri
import java.io.File

/**
 * Input contract for a PAK download.
 */
public data class DownloadRequest(
    /** Source URI. */
    public val uri: Uri,
    /** Local destination file of the PAK. */
    public val destinationFile: File,
    /** PAK identifier. */
    public val pakName: String,
    /** Optional expected size in bytes. */
    public val expectedSizeBytes: Long? = null,
    /**
     * Optional caller-supplied validator run on the downloaded file. Returning
     * a non-null [DownloadError] reports a validation failure.
     */
    public val validator: ((File) -> DownloadError?)? = null,
    /** Whether a partial download may be resumed. Defaults to true. */
    public val allowResume: Boolean = true,
    /**
     * Optional check whether a partial file may be resumed from the given
     * byte offset.
     */
    public val resumeValidator: ((File, Long) -> Boolean)? = null,
    /** Custom HTTP request headers. Empty by default. */
    public val headers: Map<String, String> = emptyMap(),
    /**
     * Optional callback invoked with an HTTP status code to obtain a fresh set
     * of auth headers.
     */
    public val refreshAuthHeaders: ((httpCode: Int) -> Map<String, String>)? = null,
    /** Optional timeout (ms) for [validator]. */
    public val validatorTimeoutMs: Long? = null,
)
