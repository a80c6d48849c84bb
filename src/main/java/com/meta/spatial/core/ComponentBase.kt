/*
 * Base state for an entity component: attribute slots with per-slot versions, a timestamp tied to
 * the entity store, and an optional pool for recycling. write and read exchange data with an
 * Entity and store the returned timestamp as lastMutationVersion; hasAttributeChanges compares the
 * two. Lookups by int or string key go through companion(), which subclasses must override, and
 * map to a slot index whose attribute does the get or set. initLayout must run before any slot is
 * accessed.
 */
package com.meta.spatial.core

abstract class ComponentBase {

  var timeStamp: Long = 0L
  internal var lastMutationVersion: ULong = 0u
  var entID: Long = 0L
  // Set during layout init
  internal lateinit var attributeSlots: Array<AbstractAttribute>
  internal var creationCount: Long = 0L
  var recycled = false
  private var pool: ComponentPool<out ComponentBase>? = null
  open val cachable = false
  var attributeVersions: ULongArray = ULongArray(0)
    private set

  @Suppress("UNCHECKED_CAST")
  fun initLayout(attributeCount: Int) {
    // Slots start as nulls despite the non-null type; each attribute fills its own index when
    // constructed.
    attributeSlots = arrayOfNulls<AbstractAttribute>(attributeCount) as Array<AbstractAttribute>
    // Every attribute version starts at 1.
    attributeVersions = ULongArray(attributeCount) { 1u }
  }

  fun hasAttributeChanges(): Boolean {
    return lastMutationVersion != timeStamp.toULong()
  }

  abstract fun typeID(): Int

  fun write(e: Entity) {
    timeStamp = e.setComponentData(this, this.typeID())
    lastMutationVersion = timeStamp.toULong()
  }

  fun read(e: Entity, cachable: Boolean) {
    creationCount = DM_Stats_Reset_Count
    try {
      // When not cachable, 0 is passed in place of the stored timestamp.
      timeStamp =
          e.getComponentData(
              this,
              this.typeID(),
              if (cachable) timeStamp else 0L,
              cachable,
          )
    } catch (e1: GetComponentException) {
      // Rethrows with a message naming the component, the entity and, if known, the attribute.
      throw RuntimeException(buildGetComponentExceptionMessage(e, e1), e1)
    }
    lastMutationVersion = timeStamp.toULong()
  }

  private fun buildGetComponentExceptionMessage(
      entity: Entity,
      e: GetComponentException,
  ): String {
    val componentName = this.javaClass.name

    val baseMessage = "Failed to get component $componentName for entity ${entity.id}"

    val attributeId = e.attributeId
    val errorMessage =
        if (attributeId == null) {
          "${e.message ?: "Unknown error"}"
        } else {
          val attrNames = companion().attributeNames()
          val attrKeys = companion().attributeKeys()
          // attributeKeys and attributeNames are read as parallel arrays; an unknown id falls back
          // to printing the raw number.
          val index = attrKeys.indexOf(attributeId)
          val attrName = if (index >= 0) attrNames[index] else null

          val attributeInfo =
              if (attrName != null) {
                "Attribute: \"$attrName\""
              } else {
                "Attribute ID: $attributeId"
              }

          "Error retrieving attribute: [$attributeInfo] from component: [$componentName]: ${e.message ?: "Unknown error"}"
        }

    // The full entity dump is appended only when either debug flag is on.
    val debugInfo =
        if (EntityDebugInfo.captureCreationCallstack || EntityDebugInfo.includeComponentsInToString) {
          "\nEntity debug info:\n$entity"
        } else {
          ""
        }

    return "$baseMessage. $errorMessage$debugInfo"
  }

  fun setPool(
      pool: ComponentPool<out ComponentBase>,
      entID: Long,
  ) {
    this.pool = pool
    this.entID = entID
  }

  // Can be implemented if needed by the subclass
  open fun reset() {}

  fun recycle() {
    // Does nothing when setPool was never called.
    pool?.recycle(this, entID)
  }

  fun hasComponentData(key: Int): Boolean {
    // keyToIndex gives a negative index for an unknown key; the default companion always returns
    // -1.
    return companion().keyToIndex(key) >= 0
  }

  fun hasComponentData(keyString: String): Boolean {
    return companion().keyStringToKeyIntMap(keyString) != null
  }

  internal fun getComponentDataAttributeType(key: Int): AttributePrimitive? {
    val companion = companion()
    val index = companion.keyToIndex(key)
    if (index >= 0) {
      val primitiveIndex = companion.attributeTypes()[index]
      return AttributePrimitive.fromIndex(primitiveIndex)
    } else {
      return null
    }
  }

  internal fun getComponentDataAttributeType(keyString: String): AttributePrimitive? {
    // Unknown names throw here and in getComponentDataValue, but setComponentDataValue returns
    // false instead.
    val keyInt =
        companion().keyStringToKeyIntMap(keyString)
            ?: throw IllegalArgumentException("No attribute found for {$keyString}")
    return getComponentDataAttributeType(keyInt)
  }

  fun getComponentDataValue(key: Int): Any? {
    val index = companion().keyToIndex(key)
    if (index >= 0) {
      return attributeSlots[index].get()
    } else {
      return null
    }
  }

  fun getComponentDataValue(keyString: String): Any? {
    val keyInt =
        companion().keyStringToKeyIntMap(keyString)
            ?: throw IllegalArgumentException("No attribute found for {$keyString}")
    return getComponentDataValue(keyInt)
  }

  fun setComponentDataValue(key: Int, value: Any): Boolean {
    val index = companion().keyToIndex(key)
    if (index >= 0) {
      // The slot may reject the value's type, as Color4Attribute does for anything but a Vector4.
      attributeSlots[index].set(value)
      return true
    } else {
      return false
    }
  }

  fun setComponentDataValue(keyString: String, value: Any): Boolean {
    val keyInt = companion().keyStringToKeyIntMap(keyString)
    if (keyInt != null) {
      return setComponentDataValue(keyInt, value)
    } else {
      return false
    }
  }

  fun getComponentDataKey(key: String): Int? {
    return companion().keyStringToKeyIntMap(key)
  }

  fun getEnumClass(key: String): Class<out Enum<*>>? {
    val keyInt = companion().keyStringToKeyIntMap(key) ?: return null
    return companion().enumClassesMap()[keyInt]
  }

  override fun toString(): String {
    val companion = companion()
    val attributeNames = companion.attributeNames()

    val attrString =
        attributeNames.indices.joinToString(", ") { i ->
          val valueObj = attributeSlots[i].get()
          val valString =
              when (valueObj) {
                is Entity -> "Entity(id=${valueObj.id})"
                else -> valueObj.toString()
              }
          "${attributeNames[i]}=${valString}"
        }

    return "Component{name: ${this.javaClass.simpleName}, id: ${typeID()}, {$attrString}}"
  }

  open fun companion(): ComponentCompanion {
    // Every subclass that uses key lookups or toString must override this.
    throw RuntimeException("companion not implemented")
  }

  open fun companionUnsafe(): ComponentCompanion? {
    // Unlike companion(), this returns null by default instead of throwing.
    return null
  }
}
