package media.obscured.android.data

/**
 * The request path with every segment that is not a plain route word (letters and hyphens, or an
 * API version such as "v1") replaced by "{id}", so media, session and marker ids stay out of
 * diagnostics. "/api/v1/media/3f9a.../thumbnails/2" becomes "/api/v1/media/{id}/thumbnails/{id}".
 */
internal fun diagnosticRequestPath(encodedPath: String): String =
    encodedPath.split('/').joinToString("/") { segment ->
        if (segment.isEmpty() || ROUTE_SEGMENT.matches(segment)) segment else "{id}"
    }

private val ROUTE_SEGMENT = Regex("^(v[0-9]+|[a-z]+(-[a-z]+)*)$")
