/*
 * An empty class deprecated at error level, so any reference fails to compile.
 */
package com.meta.spatial.toolkit

@Deprecated(
    "Use com.spatial.core.Color3 instead",
    level = DeprecationLevel.ERROR,
    replaceWith = ReplaceWith("com.spatial.core.Color3"))
class Color3 {}
