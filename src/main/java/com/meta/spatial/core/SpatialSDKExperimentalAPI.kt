package com.meta.spatial.core

/**
 * When used together with @OptIn, this indicates that the API is experimental and may be
 * removed or change in the future.
 */
@RequiresOptIn(
    message = "This API is experimental and may be removed or change in the future."
)
/**
 * Runtime retention keeps the marker visible to reflection while the app runs.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class SpatialSDKExperimentalAPI
