/*
 * Root loader that reads no attributes and only dispatches child elements.
 */
package com.meta.spatial.toolkit.inflate

@Deprecated(
    "Use glXFManager.inflateGLXF() to inflate GLXF scene instead",
    level = DeprecationLevel.WARNING,
)
class RootLoader() : BaseLoader()
