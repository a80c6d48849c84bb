/*
 * Keeps the registry of component classes. registerComponent records a ComponentInfo per class and
 * a reverse entry from type id to class, adds an AttributeInfo for every attribute and for the
 * component id itself, and then pushes send-rate and dependency metadata into the DataModel taken
 * from EntityContext. The DataModel must exist before any registration, but the class and
 * reverse-lookup entries are written before that check, so a failed call leaves them in place.
 * Lookups by class throw IllegalArgumentException for an unregistered class, while lookups by type
 * id return null.
 */
package com.meta.spatial.core

import android.util.Log
import kotlin.reflect.KClass

class ComponentManager {
  /**
   * Keyed by component class; each ComponentInfo carries the factory, name, type id and companion
   * taken from the companion object.
   */
  internal val components = mutableMapOf<KClass<*>, ComponentInfo>()
  // Reverse lookup: typeID -> KClass for O(1) class lookup
  private val typeIdToClass = mutableMapOf<Int, KClass<*>>()
  /**
   * Holds the mutable attribute map and a version counter; the getter below wraps the current map
   * and version in a new AttributeInfoMap on each read.
   */
  private val attributeInfoMap_ = MutableAttributeInfoMap(mutableMapOf(), 0)
  internal val attributeInfoMap: AttributeInfoMap
    get() = AttributeInfoMap(attributeInfoMap_.map, attributeInfoMap_.version)

  fun registerComponent(
      clazz: KClass<*>,
      name: String,
      sendRate: SendRate,
      companionObjectInstance: ComponentCompanion,
  ) {
    // The companion's id is this component's type id; it keys both lookup maps and the component's
    // own entry in the attribute map.
    val ids = companionObjectInstance.id
    // Registering the same class again overwrites its entry, and a second class with the same id
    // takes over the reverse lookup.
    components[clazz] =
        ComponentInfo(
            companionObjectInstance.createDefaultInstance,
            name,
            ids,
            companionObjectInstance,
        )
    // Also register in reverse lookup map
    typeIdToClass[ids] = clazz
    val dm = EntityContext.getDataModel()
    dm ?: throw IllegalArgumentException("Attempt to register component before DataModel is set up.")

    val keys = companionObjectInstance.attributeKeys()
    val types = companionObjectInstance.attributeTypes()
    val attributeMetaData = companionObjectInstance.attributeMetaData()
    val enumClassesMap = companionObjectInstance.enumClassesMap()

    // At most 63 attributes are allowed, so 64 keys throw. This check runs after both class maps
    // are written but before any attribute info is added.
    if (keys.size >= 64)
        throw IllegalArgumentException(
            "Component '$name' has ${keys.size} attributes, which exceeds the maximum of 63. " +
                "Components are limited to 63 attributes because change tracking uses a 64-bit bitmask."
        )
    // Reading the first constant of each enum class makes a class with stripped constants fail
    // here at registration; enumConstants is null for a non-enum class, which is skipped.
    for ((ak, avClass) in enumClassesMap) {
      try {
        val values = avClass.enumConstants
        if (values != null) {
          val unused = values[0]
        }
      } catch (error: Exception) {
        // Map the attribute key back to its name for the error message.
        val names = companionObjectInstance.attributeNames()
        // A key missing from keys gives -1 and the name "unknown"; keys and names are parallel
        // lists.
        val idx = keys.indexOf(ak)
        val attrName = if (idx >= 0) names[idx] else "unknown"
        Log.e(
            "ComponentManager",
            "Enum class ${avClass.name} attribute $attrName is likely minimized, mark @com.meta.spatial.core.DoNotStrip",
        )
        // Rethrowing stops registration before any attribute info or DataModel metadata is
        // written.
        throw error
      }
    }

    // keys and types are parallel; types[i] is an index into AttributePrimitive.
    for (i in keys.indices) {
      val key = keys[i]
      val value = AttributePrimitive.fromIndex(types[i])
      val metaData = attributeMetaData[key]
      // An attribute with no metadata is recorded as INT with the name "null".
      attributeInfoMap_.map.put(
          key,
          AttributeInfo(
              metaData?.first ?: RegisteredAttributeType.INT,
              metaData?.second ?: "null",
              ids,
              enumClassesMap[key],
          ),
      )
      // ENTITY and TIME attributes always get the send-rate latency, even when sendRate is
      // DEFAULT.
      if (value == AttributePrimitive.ENTITY || value == AttributePrimitive.TIME)
          dm.setAttributeMetadata(
              key,
              sendRate.latency,
              if (value == AttributePrimitive.ENTITY) AttributePrimitive.ENTITY
              else AttributePrimitive.TIME,
          )
    }
    // The component id itself gets an INT entry carrying the component name.
    attributeInfoMap_.map.put(ids, AttributeInfo(RegisteredAttributeType.INT, name, ids))
    // The version is bumped once per registration, after all of this component's entries are in.
    ++attributeInfoMap_.version

    // With DEFAULT the attribute metadata is left as it is. The `dependents` block below runs
    // regardless of sendRate.
    if (sendRate != SendRate.DEFAULT) {
      // Every non-ENTITY attribute gets the latency with its own primitive, so a TIME attribute is
      // set a second time here, and ENTITY attributes keep the setting from the loop above.
      for (i in keys.indices) {
        val add = AttributePrimitive.fromIndex(types[i])
        if (add != AttributePrimitive.ENTITY) dm.setAttributeMetadata(keys[i], sendRate.latency, add)
      }
      // The component id itself gets the latency with the DEFAULT primitive.
      dm.setAttributeMetadata(ids, sendRate.latency, AttributePrimitive.DEFAULT)
    }
    for (dep in companionObjectInstance.dependents()) {
      dm.registerComponentDependent(ids, dep)
    }
  }

  /**
   * The name comes from simpleName and is an empty string when the class has none.
   */
  inline fun <reified T : ComponentBase> registerComponent(
      companionObjectInstance: ComponentCompanion,
      sendRate: SendRate = SendRate.DEFAULT,
  ) {
    registerComponent(T::class, T::class.simpleName ?: "", sendRate, companionObjectInstance)
  }

  @SpatialSDKExperimentalAPI
  fun registerLinkedEntityAttribute(attributeID: Int) {
    // Same DataModel precondition as registerComponent; the call is only forwarded.
    val dm = EntityContext.getDataModel()
    dm ?: throw IllegalArgumentException("Attempt to register component before DataModel is set up.")
    dm.registerLinkedEntityAttribute(attributeID)
  }

  /**
   * Returns null for an id that was never registered.
   */
  fun getClassByTypeID(typeID: Int): KClass<*>? {
    return typeIdToClass[typeID]
  }

  /**
   * Resolves the id to a class, then the class to its info; null if either step misses.
   */
  fun getComponentInfoByTypeID(typeID: Int): ComponentInfo? {
    return typeIdToClass[typeID]?.let { components[it] }
  }

  fun getNameByTypeID(typeID: Int): String? {
    return getComponentInfoByTypeID(typeID)?.name
  }

  /**
   * Unlike the id-based lookups, this throws for an unregistered class instead of returning null.
   */
  fun typeID(clazz: KClass<*>): Int {
    return components[clazz]
        ?.typeID
        ?: throw IllegalArgumentException(
            "Component class not registered. Please add `componentManager.registerComponent<${clazz.simpleName}>(${clazz.simpleName}.Companion)` to your initialization code."
        )
  }

  fun getComponentInfo(clazz: KClass<*>): ComponentInfo =
      components[clazz]
          ?: throw IllegalArgumentException(
              "Component class not registered. Please add `componentManager.registerComponent<${clazz.simpleName}>(${clazz.simpleName}.Companion)` to your initialization code."
          )

  /**
   * Builds a fresh object from the registered factory with an unchecked cast; the flag is always
   * false, the value ComponentPool.borrow uses for a non-reused object.
   */
  fun <T : ComponentBase> createInstance(clazz: KClass<T>): Pair<T, Boolean> =
      Pair(getComponentInfo(clazz).factory() as T, false)

  /**
   * Throwing counterpart of checkComponent below.
   */
  fun assertComponent(clazz: KClass<*>) {
    if (components[clazz] == null) {
      throw IllegalArgumentException(
          "Component class not registered. Please add `componentManager.registerComponent<${clazz.simpleName}>(${clazz.simpleName}.Companion)` to your initialization code."
      )
    }
  }

  fun checkComponent(clazz: KClass<*>): Boolean {
    return components.containsKey(clazz)
  }
}
