package com.meta.spatial.core

import kotlin.reflect.KClass

/** Internal representation of an entity in Spatial SDK. */

@DoNotStrip
class Entity {

  companion object {
    /**
     * Create an entity.
     *
     * @param dm the datamodel
     * @return the created entity object
     */
    fun create(dm: DataModel) : Entity {
      // Uses only the given data model and adds no components.
      return Entity(dm, dm.allocateEntity())
    }

    /**
     * Create an entity. Uses current datamodel from context.
     *
     * @return the created entity object
     */
    fun create() : Entity {
      // requireNotNull throws IllegalArgumentException when the context has no data model.
      val dm = requireNotNull(EntityContext.getDataModel())
      return create(dm)
    }

    /**
     * Create an entity.
     *
     * @param component to add to the entity upon creation
     * @return the entity
     */
    fun create(component: ComponentBase) : Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      // Writing the component needs the component manager from the context as well as the data
      // model.
      return Entity(dm, dm.allocateEntity(), listOf(component))
    }

    /**
     * Create an entity.
     *
     * @param components to add to the entity upon creation
     * @return the entity
     */
    fun create(components: List<ComponentBase>) : Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(dm, dm.allocateEntity(), components)
    }

    /**
     * Create an entity.
     *
     * @param components to add to the entity upon creation
     * @return the entity
     */
    fun create(vararg components: ComponentBase) : Entity {
      return create(components.toList())
    }

    /**
     * Create a global entity.
     *
     * @param dm the datamodel
     * @return the created entity object
     */
    @SpatialSDKExperimentalAPI
    fun createGlobal(dm: DataModel): Entity {
      return Entity(dm, dm.allocateGlobalEntity())
    }

    /**
     * Create a global entity. Uses current datamodel from context.
     *
     * @return the created entity object
     */
    @SpatialSDKExperimentalAPI
    fun createGlobal(): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return createGlobal(dm)
    }

    /**
     * Create a global entity.
     *
     * @param component to add to the entity upon creation
     * @return the entity
     */
    @SpatialSDKExperimentalAPI
    fun createGlobal(component: ComponentBase): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(dm, dm.allocateGlobalEntity(), listOf(component))
    }

    /**
     * Create a global entity.
     *
     * @param components to add to the entity upon creation
     * @return the entity
     */
    @SpatialSDKExperimentalAPI
    fun createGlobal(components: List<ComponentBase>): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(dm, dm.allocateGlobalEntity(), components)
    }

    /**
     * Create a global entity.
     *
     * @param components to add to the entity upon creation
     * @return the entity
     */
    @SpatialSDKExperimentalAPI
    fun createGlobal(vararg components: ComponentBase): Entity {
      return createGlobal(components.toList())
    }

    /**
     * Create a non-networked entity.
     *
     * @param dm the datamodel
     * @return the created entity object
     */
    @SpatialSDKExperimentalAPI
    fun createNonNetworked(dm: DataModel): Entity {
      return Entity(dm, dm.allocateNonNetworkedEntity())
    }

    /**
     * Create a non-networked entity. Uses current datamodel from context.
     *
     * @return the created entity object
     */
    @SpatialSDKExperimentalAPI
    fun createNonNetworked(): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return createNonNetworked(dm)
    }

    /**
     * Create a non-networked entity.
     *
     * @param component to add to the entity upon creation
     * @return the entity
     */
    @SpatialSDKExperimentalAPI
    fun createNonNetworked(component: ComponentBase): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(dm, dm.allocateNonNetworkedEntity(), listOf(component))
    }

    /**
     * Create a non-networked entity.
     *
     * @param components to add to the entity upon creation
     * @return the entity
     */
    @SpatialSDKExperimentalAPI
    fun createNonNetworked(components: List<ComponentBase>): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(dm, dm.allocateNonNetworkedEntity(), components)
    }

    /**
     * Create a non-networked entity.
     *
     * @param components to add to the entity upon creation
     * @return the entity
     */
    @SpatialSDKExperimentalAPI
    fun createNonNetworked(vararg components: ComponentBase): Entity {
      return createNonNetworked(components.toList())
    }

    /** Returns the "no entity" entity, which has id 0. */
    fun nullEntity(): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      // No id is allocated. Id 0 is the "no entity" value.
      return Entity(dm, 0L)
    }
  }

  fun isLocal(): Boolean {
    return dataModel.isLocalEntity(id)
  }

  @SpatialSDKExperimentalAPI
  fun isGlobal(): Boolean {
    return dataModel.isGlobalEntity(id)
  }

  @SpatialSDKExperimentalAPI
  fun isNonNetworked(): Boolean {
    return dataModel.isNonNetworkedEntity(id)
  }

  fun setComponentData(component: ComponentBase, componentID: Int): Long {
    return dataModel.setKeyValueComponentData(id, component, componentID)
  }

  fun getComponentData(component: ComponentBase, componentID: Int, timeStamp: Long, cachable: Boolean): Long {
    return dataModel.getKeyValueComponentData(id, component, componentID, timeStamp, cachable)
  }

  fun setMap(attribute: Int, value: HashMap<*, *>) {
    dataModel.setKeyValueMap(id, attribute, value)
  }

  fun addToMap(attribute: Int, value: HashMap<*, *>) {
    dataModel.addToKeyValueMap(id, attribute, value)
  }

  fun setComponents(components: List<ComponentBase>): Entity {
    // Components are written in list order. If one fails, the earlier ones stay written.
    components.forEach { setComponent(it) }
    return this
  }

  fun setComponents(vararg components: ComponentBase): Entity {
    return setComponents(components.toList())
  }

  fun setComponent(c: ComponentBase): Entity {
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    // The class is checked with the component manager before anything is written for this entity.
    componentManager.assertComponent(c::class)
    c.write(this)
    return this
  }

  /**
   * Marks a component as changed by bumping its version for this entity. Throws if the entity
   * does not have the component.
   *
   * ```
   * entity.markComponentChanged<LocalComponent>()
   * ```
   */
  @SpatialSDKExperimentalAPI
  inline fun <reified T : ComponentBase> markComponentChanged(): Entity {
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    val componentTypeID = componentManager.typeID(T::class)
    if (dataModel.hasKey(id, componentTypeID)) {
      dataModel.bumpComponentVersion(id, componentTypeID)
    } else {
      // Unlike tryRemoveComponent, a missing component is an error here.
      throw RuntimeException("Component " + T::class.java + " does not exist for entity " + id)
    }
    return this
  }

  inline fun <reified T : ComponentBase> removeComponent(): Entity {
    val targetClass = T::class

    val componentManager = requireNotNull(EntityContext.getComponentManager())
    val componentTypeID = componentManager.typeID(T::class)
    if (dataModel.hasKey(id, componentTypeID)) {
      removeComponentInternal(targetClass, componentTypeID, componentManager)
    } else {
      throw RuntimeException("Component " + T::class.java + " does not exist for entity " + id)
    }
    return this
  }

  inline fun <reified T : ComponentBase> tryRemoveComponent(): Boolean {
    val targetClass = T::class

    val componentManager = requireNotNull(EntityContext.getComponentManager())
    val componentTypeID = componentManager.typeID(T::class)
    if (dataModel.hasKey(id, componentTypeID)) {
      removeComponentInternal(targetClass, componentTypeID, componentManager)
      return true
    } else {
      // Nothing is removed and nothing is thrown.
      return false
    }
  }

  /**
   * Removes the component's attributes for this entity and clears the entity from the
   * component's pool.
   *
   * Throws if the component class has no companion providing its attribute keys.
   */
  fun removeComponentInternal(
      clazz: KClass<*>,
      componentTypeID: Int,
      componentManager: ComponentManager
  ) {
    // The companion lookup is an argument, so a component without one throws before any attribute
    // is removed, and the pool entry stays untouched.
    dataModel.removeComponent(
        id,
        componentTypeID,
        componentManager.getComponentInfo(clazz).companion?.attributeKeys()
            ?: throw IllegalArgumentException("Component ${clazz.simpleName} has no companion")
    )
    // The pool entry is cleared only after the data model drops the attributes.
    dataModel.getOrCreatePool(clazz as KClass<ComponentBase>).clearEnt(id)
  }

  internal fun hasKey(attribute: Int): Boolean {
    return dataModel.hasKey(id, attribute)
  }

  inline fun <reified T, reified V> getMap(attribute: Int): HashMap<T, V> {
    // The native map is returned as a flat array of alternating keys and values
    val data = dataModel.nativeGetKeyValueMap(dataModel.getDataModelId(), id, attribute)
    val map = HashMap<T, V>()
    // Entries are read in pairs. For example, [k0, v0, k1, v1] gives {k0=v0, k1=v1}.
    for (i in 0 until data.size step 2) {
      val k = data[i]
      val v = data[i + 1]
      // A single pair of the wrong type throws, and the entries collected so far are dropped.
      if (k is T && v is V) {
        map[k] = v
      } else {
        throw RuntimeException(
            "Your getMap types dont match component Map types. " +
                "\n Your getMap types :: <${T::class.java}, ${V::class.java}> " +
                "\n the component Map types :: <${k?.javaClass?.name}, ${v?.javaClass?.name}> ")
      }
    }
    return map
  }

  inline fun <T, reified V> tryGetMapValue(attribute: Int, key: T): V? {
    // The cast uses the reified V, so a stored value of another type throws ClassCastException. A
    // missing value returns null.
    return dataModel.getAttributeValueAt(id, attribute, key as Any) as V?
  }

  fun <T, V> trySetMapValue(attribute: Int, key: T, value: V): Boolean {
    return dataModel.setKeyValueMapValueAt(id, attribute, key as Any, value as Any)
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : EventArgs> registerEventListener(
      eventName: String,
      listener: (entity: Entity, data: T) -> Unit
  ): Entity {
    // The cast to T is unchecked. A listener registered with the wrong T fails only when it uses
    // the data.
    dataModel.registerEventListener(this, eventName) { entity: Entity, eventArgs: EventArgs ->
      listener(entity, eventArgs as T)
    }
    return this
  }

  inline fun <reified T : ComponentBase> hasComponent(): Boolean {
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    val componentTypeID = componentManager.typeID(T::class)
    if (!dataModel.hasKey(id, componentTypeID)) {
      return false
    }
    return true
  }

  inline fun <reified T : ComponentBase> requireComponent(errorMessage: String): T {
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    val componentTypeID = componentManager.typeID(T::class)
    // The pool instance is borrowed before presence is checked. When the key is absent nothing is
    // read into it and errorMessage is thrown.
    return tryReadIntoComponent(
        dataModel
            .getOrCreatePool(T::class)
            .borrow(this.id),
        componentTypeID)
        ?: throw RuntimeException(errorMessage)
  }

  inline fun <reified T : ComponentBase> getComponent(recycler: ComponentRecyler? = null): T {
    try {
    // No presence check is made here. An absent component surfaces as an exception from read,
    // wrapped with the class and entity.
    return readIntoComponent(
      dataModel
        .getOrCreatePool(T::class)
        .borrow(this.id)).also { recycler?.recycle(it)
    }
    } catch (e: GetComponentException) {
      // Interpolating this calls toString, which reads every component on the entity again.
      val baseMessage = "Failed to get component ${T::class.java.name} for entity ${this}"
      val attributeInfo = if (e.attributeId != null) {
        val attrName = try {
          // The attribute name comes by reflection from the static Companion field. Any failure
          // falls back to the numeric attribute id.
          val companion = T::class.java.getDeclaredField("Companion").get(null)
          val metadata = (companion as? ComponentCompanion)?.attributeMetaData()
          val attrData = metadata?.get(e.attributeId)
          attrData?.second
        } catch (ex: Exception) {
          null
        }
        if (attrName != null) {
          "Attribute: \"$attrName\""
        } else {
          "Attribute ID: ${e.attributeId}"
        }
      } else {
        null
      }

      val fullMessage = if (attributeInfo != null) {
        "$baseMessage. Error retrieving attribute: [$attributeInfo] from component: [${T::class.java.name}]"
      } else {
        baseMessage
      }

      val detailedMessage = "$fullMessage: ${e.message ?: "Unknown error"}"

      throw RuntimeException(detailedMessage, e)
    } catch (e: Exception) {
      throw RuntimeException("Failed to get component ${T::class.java} for entity ${this}", e)
    }
  }

  inline fun <reified T : ComponentBase> buildGetComponentExceptionMessage(e: GetComponentException): String {
    val baseMessage = "Failed to get component ${T::class.java.name} for entity ${this}"
    val attributeInfo = if (e.attributeId != null) {
      val attrName = try {
        val companion = T::class.java.getDeclaredField("Companion").get(null)
        val metadata = (companion as? ComponentCompanion)?.attributeMetaData()
        val attrData = metadata?.get(e.attributeId)
        attrData?.second
      } catch (ex: Exception) {
        null
      }
      if (attrName != null) {
        "Attribute: \"$attrName\""
      } else {
        "Attribute ID: ${e.attributeId}"
      }
    } else {
      null
    }

    val fullMessage = if (attributeInfo != null) {
      "$baseMessage. Error retrieving attribute: [$attributeInfo] from component: [${T::class.java.name}]"
    } else {
      baseMessage
    }

    val detailedMessage = "$fullMessage: ${e.message ?: "Unknown error"}"

    return detailedMessage
  }

  /**
   * Looks up the attribute name in the component companion's metadata; returns null if it cannot be
   * found. */
  inline fun <reified T : ComponentBase> getAttributeName(attributeId: Int): String? {
    return try {
      val companion = T::class.java.getDeclaredField("Companion").get(null)
      val metadata = (companion as? ComponentCompanion)?.attributeMetaData()
      val attrData = metadata?.get(attributeId)
      attrData?.second
    } catch (e: Exception) {
      null
    }
  }

  internal fun getComponentFromKClass(klass: KClass<*>): ComponentBase {
    return readIntoComponent(dataModel.getOrCreatePool(klass as KClass<ComponentBase>).borrow(this.id))
  }

  inline fun <reified T : ComponentBase> tryGetComponent(recycler: ComponentRecyler? = null): T? {
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    val componentTypeID = componentManager.typeID(T::class)
    // Returns null when the key is absent, and the recycler is then not called.
    return tryReadIntoComponent(
        dataModel
            .getOrCreatePool(T::class)
            .borrow(this.id),
        componentTypeID)?.also { recycler?.recycle(it) }
  }

  fun <T : ComponentBase> readIntoComponent(cls: Pair<T, Boolean>): T {
    // Returns the instance held in the pair itself, now filled for this entity, with the second
    // value passed on to read.
    cls.first.read(this, cls.second)
    return cls.first
  }

  fun <T : ComponentBase> tryReadIntoComponent(
      cls: Pair<T, Boolean>,
      componentTypeID: Int,
  ): T? {
    // Presence is checked by the component's type id, so an absent component is never read.
    if (hasKey(componentTypeID)) {
      return readIntoComponent(cls)
    } else {
      return null
    }
  }

  @SpatialSDKExperimentalAPI
  fun childrenOfAttrId(typeID: Int): Sequence<Entity> {
    // A null result from the data model means no children. Entity wrappers are built lazily, one
    // per child during iteration.
    val children = dataModel.childrenOfAttrId(id, typeID) ?: return emptySequence()
    return children.asSequence().map { childId -> Entity(dataModel, childId) }
  }

  fun willBeDeleted(): Boolean {
    return dataModel.willBeDeleted(id)
  }

  fun destroy() {
    // Pool entries are cleared before the id is deleted, while the id still refers to this entity.
    dataModel.clearEntityFromPools(id)
    dataModel.deleteEntity(id)
  }

  /**
   * Int ids are widened to Long, so Entity(dm, 5) and Entity(dm, 5L) are equal.
   */
  constructor(dataModel: DataModel, id: Int) : this(dataModel, id.toLong())

  constructor(dataModel: DataModel, id: Long) {
    this.dataModel = dataModel
    this.id = id
    // This runs for every wrapper, including nullEntity and the wrappers made by childrenOfAttrId.
    // It records when the wrapper was built, not when the id was allocated.
    this.creationDebugInfo = EntityDebugInfo.captureDebugInfoIfEnabled()
  }

  constructor(
      id: Long
  ) : this(
      requireNotNull(EntityContext.getDataModel()), id)

  constructor(id: Int) : this(requireNotNull(EntityContext.getDataModel()), id.toLong())

  constructor(
      dataModel: DataModel,
      id: Long,
      components: List<ComponentBase>
  ) : this(dataModel, id) {
    // Components are written only after dataModel and id are set, because setComponent writes
    // through this entity.
    setComponents(components)
  }

  constructor(dataModel: DataModel, id: Long, vararg components: ComponentBase) : this(dataModel, id, components.toList())

  val dataModel: DataModel

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false
    other as Entity
    // Two separately built wrappers for the same id and data model are equal.
    return id == other.id && dataModel == other.dataModel
  }

  /**
   * Only id is hashed, yet equals also compares dataModel. Equal entities still hash alike, and
   * same-id entities from different data models share a bucket but stay unequal.
   */
  override fun hashCode(): Int {
    return id.hashCode()
  }

  override fun toString(): String {
    val componentManager = EntityContext.getComponentManager()
    if (componentManager == null) {
      // With no component manager the components cannot be named, so none are listed.
      return "Entity(id=$id, components=[])"
    }

    val componentDescriptions = mutableListOf<String>()
    
    // Get all component type IDs that exist for this entity
    val componentTypeIds = dataModel.getComponentIdsForEntity(id, componentManager)
    if (componentTypeIds == null) {
      return "Entity(id=$id, components=[])"
    }
    
    // Check each component type to see if it exists for this entity
    for (componentTypeId in componentTypeIds) {
      if (dataModel.hasKey(id, componentTypeId)) {
        try {
          val componentClass = componentManager.getClassByTypeID(componentTypeId)
          // Type ids with no registered class are left out of the output.
          componentClass?.let { klass ->
            val component = getComponentFromKClass(klass)
            componentDescriptions.add(component.toString())
          }
        } catch (error: Exception) {
          // One unreadable component is reported inline and does not stop the rest.
          componentDescriptions.add("Component(id=$componentTypeId, error=${error.message})")
        }
      }
    }

    val s = buildString {
      if (componentDescriptions.isEmpty()) {
        append("Entity(id=$id, components=[])")
      } else {
        val componentsString = componentDescriptions.joinToString(",\n  ")
        append("Entity(id=$id, components=[\n  $componentsString\n])")
      }
      
      // Include creation debug info if available
      creationDebugInfo?.let { debugInfo ->
        append("\nTime alive: ${debugInfo.formatTimeAlive()}\n")
        if (debugInfo.callstack != null) {
          append(debugInfo.callstack)
        }
      }
      // This appends a second listing built from the manager's registered components rather than
      // the entity's type ids.
      if (EntityDebugInfo.includeComponentsInToString) {
        append("\n")
        append(getComponentsDebugString())
      }
    }
    return s
  }
  
  /**
   * Returns a debug string for all components on this entity.
   */
  fun getComponentsDebugString(): String {
    val componentManager = EntityContext.getComponentManager()
    if (componentManager == null) {
      return "Components: (no manager)"
    }
    
    val sb = StringBuilder()
    sb.append("Components:\n")
    
    var componentCount = 0
    
    // Iterate through all registered components from the manager
    for ((componentClass, componentInfo) in componentManager.components) {
      val typeID = componentInfo.typeID
      if (dataModel.hasKey(id, typeID)) {
        // The count covers every key present, even when reading fails or returns null. "(none)"
        // therefore means no registered component key is present.
        componentCount++
        try {
          val component = tryReadIntoComponent(
              dataModel
                  .getOrCreatePool(componentClass as KClass<ComponentBase>)
                  .borrow(this.id),
              typeID)
          if (component != null) {
            sb.append("  - ")
            sb.append(componentInfo.name)
            sb.append(": ")
            sb.append(component.toString())
            sb.append("\n")
          }
        } catch (error: Exception) {
          sb.append("  - ")
          sb.append(componentInfo.name)
          sb.append(": <error reading: ")
          sb.append(error.message)
          sb.append(">\n")
        }
      }
    }
    
    if (componentCount == 0) {
      sb.append("  (none)\n")
    }
    
    return sb.toString()
  }

  val id: Long

  val creationDebugInfo: EntityCreationDebugInfo?
}
