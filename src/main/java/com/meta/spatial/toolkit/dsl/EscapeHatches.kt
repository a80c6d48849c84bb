package com.meta.spatial.toolkit.dsl

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext

/**
 * ESCAPE HATCHES
 *
 * Direct access to underlying SDK primitives for edge cases and interop.
 */

/**
 * Access underlying Entity primitive for edge cases.
 *
 * This provides direct access to the entity and all its method calls are available.
 */
inline fun <R> Entity.raw(block: Entity.() -> R): R = block()

/**
 * Access underlying DataModel for debugging or edge cases.
 *
 * This provides direct access to the DataModel for observation or manual manipulation.
 */
inline fun <R> withDataModel(block: DataModel.() -> R): R {
  // The !! throws NullPointerException when EntityContext has no data model. withDataModelOrNull
  // is the form that does not throw.
  return block(EntityContext.getDataModel()!!)
}

/**
 * Safely access DataModel, returning null if it is not available.
 */
inline fun <R> withDataModelOrNull(block: DataModel.() -> R): R? {
  // block is never run without a data model. A null result can also mean block itself returned
  // null.
  val dataModel = EntityContext.getDataModel() ?: return null
  return block(dataModel)
}

/**
 * Entity ID access.
 */
val Entity.entityId: Long
  get() = this.id

/**
 * Check if entity is valid (exists and not marked for deletion).
 *
 * Entities with id == 0 are considered invalid. Entities marked for deletion are also invalid.
 */
val Entity.isValid: Boolean
  get() = this.id != 0L && !this.willBeDeleted()

/**
 * Check if entity exists (is considered created).
 *
 * Note: This only checks if id != 0. Use isValid for existence + not-deleted check.
 */
val Entity.exists: Boolean
  get() = this.id != 0L

/**
 * Check if entity reference is null (id == 0).
 */
val Entity.isNullEntity: Boolean
  get() = this.id == 0L
