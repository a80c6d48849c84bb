package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.runtime.PanelSceneObject

/**
 * A utility class that allows you to create a single panel with a specific
 * registrationId and a PanelCreator callback. This is a wrapper around PanelRegistration that
 * combines those into one class instead of requiring them to be created separately.
 */
class PanelCreator(registrationId: Int, panelCreator: (Entity) -> PanelSceneObject)
    : PanelRegistration(registrationId, {}) {
  // The empty lambda given to PanelRegistration does nothing; the creator is installed here once
  // the base class is built.
  init {
    this.panelCreator = panelCreator
  }
}
