/*
 * Carries the current entity down the loader recursion, and the copy constructor gives each
 * element its own copy.
 */
package com.meta.spatial.toolkit.inflate

import com.meta.spatial.core.Entity

@Deprecated(
    "Use glXFManager.inflateGLXF() to inflate GLXF scene instead",
    level = DeprecationLevel.WARNING,
)
class LoaderContext {

  var entity_: Entity? = null

  constructor() {}

  constructor(ctx: LoaderContext) {
    entity_ = ctx.entity_
  }
}
