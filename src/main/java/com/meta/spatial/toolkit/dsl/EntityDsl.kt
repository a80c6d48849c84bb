/*
 * Extension functions on Entity that read a component of the reified type T for this entity and
 * pass it to a caller's block. Each read borrows from the pool that
 * dataModel.getOrCreatePool(T::class) returns, keyed by the entity's id. The strict variants read
 * with readIntoComponent and turn every failure into a RuntimeException; when the failure carries
 * an attribute id, the message names that attribute using the component's Companion metadata. The
 * IfPresent and OrNull variants get the type id from the component manager in EntityContext and
 * use tryReadIntoComponent, so a null read counts as absence rather than an error.
 */
package com.meta.spatial.toolkit.dsl

import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.GetComponentException

/**
 * Runs the block with the component as receiver, then writes the component back with setComponent,
 * so whatever the block changed is what gets stored. Returns the same entity so calls can be
 * chained.
 */
inline fun <reified T : ComponentBase> Entity.update(block: T.() -> Unit): Entity {
  val component =
      try {
        readIntoComponent(dataModel.getOrCreatePool(T::class).borrow(id))
      } catch (e: GetComponentException) {
        val message =
            buildString {
                append("Failed to get component ${T::class.java.name} for entity ${this@update}")
                if (e.attributeId != null) {
                  val attributeName =
                      try {
                        // Reads the static Companion field through Java reflection, which is why
                        // get takes null. A missing field or any other reflective failure is
                        // caught below and leaves the name null.
                        val companion = T::class.java.getDeclaredField("Companion").get(null)
                        // The metadata is looked up by attribute id, and the second element of the
                        // pair is used as the name. For example, id 3 mapped to a pair whose
                        // second is "scale" gives Attribute: "scale"; with no entry the text falls
                        // back to Attribute ID: 3.
                        val metaData =
                            (companion as? ComponentCompanion)
                                ?.attributeMetaData()
                                ?.get(e.attributeId!!)
                        metaData?.second
                      } catch (ex: Exception) {
                        null
                      }
                  val attrIdentifier =
                      attributeName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
                  append(". ")
                  append(
                      "Error retrieving attribute: [$attrIdentifier] from component: [${T::class.java.name}]")
                }
                append(": ")
                append(e.message ?: "Unknown error")
              }
        // The original exception is kept as the cause, so the underlying stack trace is not lost.
        throw RuntimeException(
            message,
            e,
        )
      } catch (e: Exception) {
        // Uses Class.toString, so the text reads "class" followed by the name, unlike the .name
        // form in the branch above.
        throw RuntimeException("Failed to get component ${T::class.java} for entity $this", e)
      }

  block(component)
  setComponent(component)
  return this
}

/**
 * Returns true only when the component was found, the block ran and the result was written back.
 * It returns false when nothing was read, and then the block never runs. requireNotNull throws
 * IllegalArgumentException when no component manager is set.
 */
inline fun <reified T : ComponentBase> Entity.updateIfPresent(block: T.() -> Unit): Boolean {
  val componentHandle =
      requireNotNull(EntityContext.getComponentManager())
          .typeID(T::class)

  // also passes the component through unchanged, so the comparison with null is what turns
  // presence into the Boolean result.
  return tryReadIntoComponent(dataModel.getOrCreatePool(T::class).borrow(id), componentHandle)?.also {
    it.block()
    setComponent(it)
  } != null
}

/**
 * Does the same read and error wrapping as update but never calls setComponent, so edits the block
 * makes are not stored by this function. Returns the entity.
 */
inline fun <reified T : ComponentBase> Entity.withUnit1(block: T.() -> Unit): Entity {
  val component =
      try {
        readIntoComponent(dataModel.getOrCreatePool(T::class).borrow(id))
      } catch (e: GetComponentException) {
        val message =
            buildString {
                append("Failed to get component ${T::class.java.name} for entity ${this@withUnit1}")
                if (e.attributeId != null) {
                  val attributeName =
                      try {
                        val companion = T::class.java.getDeclaredField("Companion").get(null)
                        val metaData =
                            (companion as? ComponentCompanion)
                                ?.attributeMetaData()
                                ?.get(e.attributeId!!)
                        metaData?.second
                      } catch (ex: Exception) {
                        null
                      }
                  val attrIdentifier =
                      attributeName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
                  append(". ")
                  append(
                      "Error retrieving attribute: [$attrIdentifier] from component: [${T::class.java.name}]")
                }
                append(": ")
                append(e.message ?: "Unknown error")
              }

        throw RuntimeException(message, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${T::class.java} for entity $this", e)
      }

  block(component)
  return this
}

/**
 * Returns whatever the block produces. A failed read throws instead of returning.
 */
inline fun <reified T : ComponentBase, R> Entity.with1(block: T.() -> R): R {
  val component =
      try {
        readIntoComponent(dataModel.getOrCreatePool(T::class).borrow(id))
      } catch (e: GetComponentException) {
        val message =
            buildString {
                append("Failed to get component ${T::class.java.name} for entity ${this@with1}")
                if (e.attributeId != null) {
                  val attributeName =
                      try {
                        val companion = T::class.java.getDeclaredField("Companion").get(null)
                        val metaData =
                            (companion as? ComponentCompanion)
                                ?.attributeMetaData()
                                ?.get(e.attributeId!!)
                        metaData?.second
                      } catch (ex: Exception) {
                        null
                      }
                  val attrIdentifier =
                      attributeName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
                  append(". ")
                  append(
                      "Error retrieving attribute: [$attrIdentifier] from component: [${T::class.java.name}]")
                }
                append(": ")
                append(e.message ?: "Unknown error")
              }

        throw RuntimeException(message, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${T::class.java} for entity $this", e)
      }

  return block(component)
}

/**
 * Null means either that the component is absent or that the block itself returned null; callers
 * cannot tell these cases apart from the result.
 */
inline fun <reified T : ComponentBase, R> Entity.withOrNull1(block: T.() -> R): R? {
  val componentHandle =
      requireNotNull(EntityContext.getComponentManager())
          .typeID(T::class)

  return tryReadIntoComponent(dataModel.getOrCreatePool(T::class).borrow(id), componentHandle)?.let {
    block(it)
  }
}

/**
 * The transform's return value, not the value that was read, is passed to setComponent. A
 * transform can therefore return a fresh instance.
 */
inline fun <reified T : ComponentBase> Entity.modify(transform: T.() -> T): Entity {
  setComponent(
      transform(
          try {
            readIntoComponent(dataModel.getOrCreatePool(T::class).borrow(id))
          } catch (e: GetComponentException) {
            val message =
                buildString {
                    append("Failed to get component ${T::class.java.name} for entity ${this@modify}")
                    if (e.attributeId != null) {
                      val attributeName =
                          try {
                            val companion = T::class.java.getDeclaredField("Companion").get(null)
                            val metaData =
                                (companion as? ComponentCompanion)
                                    ?.attributeMetaData()
                                    ?.get(e.attributeId!!)
                            metaData?.second
                          } catch (ex: Exception) {
                            null
                          }
                      val attrIdentifier =
                          attributeName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
                      append(". ")
                      append(
                          "Error retrieving attribute: [$attrIdentifier] from component: [${T::class.java.name}]")
                    }
                    append(": ")
                    append(e.message ?: "Unknown error")
                  }

            throw RuntimeException(message, e)
          } catch (e: Exception) {
            throw RuntimeException("Failed to get component ${T::class.java} for entity $this", e)
          }
      )
  )
  return this
}

/**
 * Stores the transform's result and returns true when the component was present. When it is
 * absent, it returns false and the transform is not called.
 */
inline fun <reified T : ComponentBase> Entity.modifyIfPresent(transform: T.() -> T): Boolean {
  val componentHandle =
      requireNotNull(EntityContext.getComponentManager())
          .typeID(T::class)

  return tryReadIntoComponent(dataModel.getOrCreatePool(T::class).borrow(id), componentHandle)
      ?.also { setComponent(it.transform()) } != null
}
