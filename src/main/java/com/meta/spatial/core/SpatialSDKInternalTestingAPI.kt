package com.meta.spatial.core

/** Marks Spatial SDK APIs that are for internal-only testing and should not be used by clients. */
@RequiresOptIn(level = RequiresOptIn.Level.ERROR)
@Retention(AnnotationRetention.RUNTIME)
annotation class SpatialSDKInternalTestingAPI
