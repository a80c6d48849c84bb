package com.meta.spatial.core

/** Marks member declarations whose values directly hold native handles to the JNI layer. */
@Retention(AnnotationRetention.RUNTIME) annotation class HoldsNativeHandle
