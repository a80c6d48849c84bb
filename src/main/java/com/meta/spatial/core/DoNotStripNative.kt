package com.meta.spatial.core

/** Marks classes, functions and fields which are called JNI to not be stripped in release build. */
@Retention(AnnotationRetention.RUNTIME) public annotation class DoNotStripNative
