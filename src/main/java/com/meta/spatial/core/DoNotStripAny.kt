/*
 * Runtime-retained marker annotation with no members and no declared targets.
 */
package com.meta.spatial.core

@Retention(AnnotationRetention.RUNTIME) public annotation class DoNotStripAny
