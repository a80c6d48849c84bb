/*
 * A system whose every execute resolves input on its scene.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SystemBase

public class ResolveInputSystem : SystemBase() {
  override fun execute() {
    getScene().resolveInput()
  }
}
