package com.meta.spatial.core

/** Marks classes, functions and fields to not be stripped in release build. */
@Retention(AnnotationRetention.RUNTIME)
public annotation class DoNotStrip
