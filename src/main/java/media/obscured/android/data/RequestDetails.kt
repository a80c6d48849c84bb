package media.obscured.android.data

import okhttp3.Request

/**
 * The safe description of a request for network diagnostics: its method and its path with ids
 * masked.
 */
internal fun requestDetails(request: Request): Map<String, Any?> = mapOf(
    "method" to request.method,
    "path" to diagnosticRequestPath(request.url.encodedPath),
)
