package com.meta.spatial.toolkit

import android.content.Context
import android.content.Intent
import android.view.View
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene

open class PanelRegistration(
    val registrationId: Int,
    val init: PanelRegistration.(Entity) -> Unit = { e -> },
) {
  var layoutResourceId: Int? = null
  var activityClass: Class<*>? = null
  var panelIntent: Intent? = null
  protected var viewCreator: ((Context) -> View)? = null
  protected var panelCreator: ((Entity) -> PanelSceneObject)? = null

  protected var configModifiers = ArrayDeque<(PanelConfigOptions.() -> Unit)>()

  protected var panelModifiers = ArrayDeque<(PanelSceneObject.() -> Unit)>()

  /**
   * Adds a custom config options modifier to the panel registration. The modifier will be applied
   * when construction the PanelSceneObject. Add one as an override or default behavior.
   */
  fun config(
      overriding: Boolean = true,
      block: PanelConfigOptions.() -> Unit,
  ): PanelRegistration {
    // Modifiers run front to back, so an overriding block goes last and wins over earlier ones,
    // while a default goes first so any later block can replace its settings.
    if (overriding) {
      configModifiers.addLast(block)
    } else {
      configModifiers.addFirst(block)
    }
    return this
  }

  /**
   * Adds a panelModifier to customize the behavior of the PanelSceneObject. Add one as an override
   * or default behavior.
   */
  fun panel(
      overriding: Boolean = true,
      block: PanelSceneObject.() -> Unit,
  ): PanelRegistration {
    // Same ordering as config: overriding blocks run last and defaults run first.
    if (overriding) {
      panelModifiers.addLast(block)
    } else {
      panelModifiers.addFirst(block)
    }
    return this
  }

  /** Sets the function that creates the panel's view. */
  fun view(block: (Context) -> View): PanelRegistration {
    this.viewCreator = block
    return this
  }

  /** returns a function to create panels. */
  internal open fun panelCreator(scene: Scene, spatialContext: SpatialContext): (Entity) -> PanelSceneObject {
    // A custom creator is returned as is, so init, config modifiers and panel modifiers are never
    // applied to its panels.
    if (this.panelCreator != null) {
      validate()
      return this.panelCreator!!
    }

    fun build(ent: Entity): PanelSceneObject {
      // Runs before the source fields are read, so init may still choose the panel source.
      this.init(ent)
      val panelIntent = this.panelIntent
      val viewCreator = this.viewCreator
      val activityClass = this.activityClass
      // Validation runs on every build after init, so a second source set by init throws here.
      val scnObj = validate().let {
        if (panelIntent != null) {
          PanelSceneObject(scene, spatialContext, panelIntent, ent, configOptions())
        } else if (viewCreator != null) {
          PanelSceneObject(scene, spatialContext, ent, configOptions(), viewCreator)
        } else if (activityClass != null) {
          PanelSceneObject(scene, spatialContext, activityClass, ent, configOptions())
        } else {
          // With no source set, the registration id itself is used as the layout resource.
          PanelSceneObject(
              scene,
              spatialContext,
              this.layoutResourceId ?: this.registrationId,
              ent,
              configOptions(),
          )
        }
      }

      // Applied after construction in deque order, so overriding blocks run last.
      for (modifier: PanelSceneObject.() -> Unit in panelModifiers) {
        modifier.invoke(scnObj)
      }
      return scnObj
    }

    return ::build
  }

  fun panelComponent(): Panel {
    return Panel(registrationId)
  }

  /** Builds the default config options and applies every config modifier in order. */
  protected fun configOptions(): PanelConfigOptions {
    val config = PanelConfigOptions()
    for (modifier: (PanelConfigOptions.() -> Unit) in configModifiers) {
      modifier.invoke(config)
    }
    return config
  }

  // Check that at most one panel source has been set
  protected fun validate() {
    // Zero sources is allowed; build then takes the layout path.
    val properties =
        listOf(
            activityClass != null,
            layoutResourceId != null,
            panelIntent != null,
            viewCreator != null,
            panelCreator != null,
        )
    val nonNullCount = properties.count { it }
    if (nonNullCount > 1) {
      throw IllegalArgumentException(
          "Only one of activityClass, layoutResourceId, panelIntent, viewCreator, or panelCreator can be set in PanelRegistration"
      )
    }
  }
}
