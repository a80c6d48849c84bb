/*
 * Base for typed attributes that keep their version in the owning component's attributeVersions
 * array at attributeIndex rather than in a field of their own. Subclasses call stampNewVersion
 * only after a real change. Before reads, they call the two check methods to reject recycled
 * components and to warn about stale ones.
 */
package com.meta.spatial.core

abstract class TypedAbstractAttribute<T>(
    protected val key: Int,
    protected val component: ComponentBase,
    internal val attributeIndex: Int,
) : AbstractAttribute {
  override var version: ULong
    get() {
      return component.attributeVersions[attributeIndex]
    }
    set(value) {
      component.attributeVersions[attributeIndex] = value
    }

  /**
   * Stamps this attribute and its component with a new global version, so the change is written
   * back and seen by change queries.
   */
  protected fun stampNewVersion() {
    val newVersion = GlobalLastUpdate.incAndGet()
    version = newVersion
    component.lastMutationVersion = newVersion
  }

  fun checkIfComponentIsRecycled() {
    if (component.recycled) {
      throw RuntimeException("Component recycled")
    }
  }

  fun checkIfComponentIsOld() {
    if (BuildConfig.DEBUG) {
      // Warns only when the component was created more than one reset ago. For example,
      // creationCount 5 with DM_Stats_Reset_Count 7 gives 2 and logs, while 6 gives 1 and stays
      // silent. A creationCount of 0 is never checked.
      if ((component.creationCount > 0) && ((DM_Stats_Reset_Count - component.creationCount) > 1)) {
        val category = SpatialLogger.Category.ECS
        if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, category)) {
          val logData =
              Pair(
                  "Accessing data from an old component - components are meant to be short lived and not kept between ticks",
                  mapOf(
                      "componentType" to component.javaClass.simpleName,
                      "componentCreationCount" to component.creationCount,
                      "currentResetCount" to DM_Stats_Reset_Count,
                  ))
          SpatialLogger.log(
              SpatialLogger.Level.WARN,
              category,
              "SPATIAL",
              logData.first,
              logData.second)
        }
      }
    }
  }
}
