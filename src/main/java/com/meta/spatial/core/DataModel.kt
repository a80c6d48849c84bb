package com.meta.spatial.core

import android.net.Uri
import android.os.Looper
import com.meta.spatial.introspection.Handle
import dalvik.annotation.optimization.FastNative
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.UUID
import kotlin.reflect.KClass

/**
 * The [DataModel] class is the foundation of Spatial SDK's Entity Component System (ECS).
 * It manages [Entity] instances, their [components][ComponentBase], and the communication between them.
 *
 * **Key Responsibilities:**
 * - **Entity Lifecycle:** Creating and deleting [Entity] instances.
 * - **Component Data:** Storing and retrieving data associated with [ComponentBase] types on entities.
 * - **Queries:** Filtering and retrieving entities based on their attributes and components.
 * - **Events:** Handling entity-specific event dispatching.
 */
@DoNotStripNative
class DataModel(private var dataModel_: Long) {

  @DoNotStripNative
  companion object {
    private val logger = SpatialLogger.scoped(SpatialLogger.Category.ECS, TAG)

    /**
     * Creates a new [DataModel] instance.
     */
    fun create(): DataModel {
      // Both factories register the delete callback right after wrapping the native handle; the
      // constructor alone does not.
      val dm = DataModel(nativeCreateDataModel())
      dm.nativeRegisterDeleteCallback(dm.dataModel_)
      return dm
    }

    /**
     * Creates a new [DataModel] instance with the specified client ID.
     *
     * This is a system API.
     *
     * @param clientId The client ID to use.
     */
    @SpatialSDKExperimentalAPI
    fun createWithClientId(clientId: Long): DataModel {
      val dm = DataModel(nativeCreateDataModelWithClientId(clientId))
      dm.nativeRegisterDeleteCallback(dm.dataModel_)
      return dm
    }

    /**
     * Returns the local time of the data model.
     */
    fun getLocalDataModelTime(): Long {
      return nativeGetLocalDataModelTime()
    }

    /**
     * Destroys a filter handle resource.
     * 
     * This is a system API.
     * 
     * @param filterHandle The filter handle to destroy.
     */
    @SpatialSDKExperimentalAPI
    fun destroyFilterHandle(filterHandle: Long) {
      nativeDestroyFilterHandle(filterHandle)
    }

    private const val TAG = "DataModel"
    /**
     * This is the size of each pooled per-thread array. Counts of 50 or more get a fresh array per
     * call, since every check uses strict less-than.
     */
    private const val CONSTANT_ARRAY_COUNT = 50
    private external fun nativeCreateDataModel(): Long

    private external fun nativeCreateDataModelWithClientId(clientId: Long): Long

    private external fun nativeGetLocalDataModelTime(): Long

    private external fun nativeDestroyFilterHandle(filterHandle: Long)
  }

  // Reusable ThreadLocal arrays for JNI boundary crossing.
  private val attributes_: ThreadLocal<IntArray> = ThreadLocal.withInitial { IntArray(CONSTANT_ARRAY_COUNT) }
  private val types_: ThreadLocal<IntArray> = ThreadLocal.withInitial { IntArray(CONSTANT_ARRAY_COUNT) }
  private val floatValues_: ThreadLocal<FloatArray> = ThreadLocal.withInitial { FloatArray(CONSTANT_ARRAY_COUNT) }
  private val intValues_: ThreadLocal<IntArray> = ThreadLocal.withInitial { IntArray(CONSTANT_ARRAY_COUNT) }
  private val longValues_: ThreadLocal<LongArray> = ThreadLocal.withInitial { LongArray(CONSTANT_ARRAY_COUNT) }
  private val objValues_: ThreadLocal<Array<Any?>> =
      ThreadLocal.withInitial { arrayOfNulls(CONSTANT_ARRAY_COUNT) }
  /**
   * Holds the mask native writes during getKeyValueComponentData; only index 0 is used.
   */
  private val changedMask_: ThreadLocal<LongArray> = ThreadLocal.withInitial { LongArray(1) }

  //
  // Component State
  //
  private val componentPools: MutableMap<KClass<*>, ComponentPool<*>> = mutableMapOf()
  //
  // Shared memory versioning for component cache
  //
  private val versionTableReaders_: HashMap<Int, SharedVersionTableReader> = hashMapOf()
  // ThreadLocal cache of SharedVersionTableReader arrays, avoiding a new array per call.
  private val readersCache_: ThreadLocal<Array<SharedVersionTableReader?>> =
      ThreadLocal.withInitial { arrayOfNulls(CONSTANT_ARRAY_COUNT) }

  // Diagnostic counter: attribute reads in getKeyValueComponentData that skipped the native
  // call due to a version match. Added to the native read skip counts.
  internal var directMemoryReadVersionSkips_: Int = 0

  // Direct ByteBuffer views over the native version data.
  internal fun getVersionTableBuffer(attributeID: Int): ByteBuffer =
      nativeGetVersionTableBuffer(dataModel_, attributeID)

  internal fun getGenerationBuffer(attributeID: Int): ByteBuffer =
      nativeGetGenerationBuffer(dataModel_, attributeID)

  private fun getVersionTableReader(attributeID: Int): SharedVersionTableReader {
    // There is one reader per attribute ID, created on first use and kept for the life of this
    // object. The HashMap is not synchronized; the component get and set paths that reach it warn
    // when called off the main thread.
    return versionTableReaders_.getOrPut(attributeID) {
      SharedVersionTableReader(this, attributeID)
    }
  }

  /**
   * Populates per-slot SharedVersionTableReaders, using a ThreadLocal array when small enough
   * to avoid allocation on the hot path.
   */
  private fun resolveReaders(attributes: IntArray, count: Int): Array<SharedVersionTableReader?> {
    // The cache is used only when count is below 50, even though it holds 50 slots; 50 or more
    // allocates a new array. Slots at or past count keep readers from earlier calls, so callers
    // read only indices below count.
    val cached = if (count < CONSTANT_ARRAY_COUNT) readersCache_.get()!! else arrayOfNulls<SharedVersionTableReader>(count)
    for (i in 0 until count) {
      cached[i] = getVersionTableReader(attributes[i])
    }
    return cached
  }

  /**
   * Returns a bitmask with bit i set when the component's cached version for attributes[i] differs
   * from the shared version table. The table is read through direct buffers, with no JNI call. Bit
   * positions come from 1L shl i, and Kotlin takes that shift count modulo 64, so only the first
   * 64 attributes get distinct bits. Example: with three attributes where only the second differs,
   * the result is 0b010 = 2.
   */
  internal fun checkWriteVersionsLocal(id: Long, attrCount: Int, attributes: IntArray, versions: ULongArray): Long {
    // The returned array may be this thread's shared cache, so it must be fully used before
    // resolveReaders runs again on the same thread.
    val readers = resolveReaders(attributes, attrCount)
    // Every reader is refreshed before any lookup, so all comparisons in the second loop use views
    // refreshed in this same call.
    for (i in 0 until attrCount) {
      readers[i]!!.refreshIfNeeded()
    }
    var changedMask = 0L
    for (i in 0 until attrCount) {
      val versionCache = readers[i]!!
      val versionInTable = versionCache.lookupInTable(id).toULong()
      if (versions[i] != versionInTable) {
        changedMask = changedMask or (1L shl i)
      } else {
        versions[i] = versionInTable
      }
    }
    return changedMask
  }

  /**
   * Gets the existing [ComponentPool] instance for the given [ComponentBase] type
   * or creates a new one.
   *
   * @param clazz The [KClass] object for the component.
   * @return The [ComponentPool] instance associated with the component type.
   */
  fun <T : ComponentBase> getOrCreatePool(clazz: KClass<T>): ComponentPool<T> {
    // Throws NullPointerException if no component manager is set in EntityContext. T is unchecked:
    // asking for a pool with a T that differs from the class's factory type fails only later, with
    // ClassCastException.
    val pool =
        componentPools.getOrPut(clazz) {
          val compInfo =
              EntityContext.getComponentManager()!!.getComponentInfo(clazz)
          @Suppress("UNCHECKED_CAST")
          val factory = compInfo.factory as () -> T
          val name = compInfo.name
          ComponentPool<T>(factory, name)
        }
    @Suppress("UNCHECKED_CAST")
    return pool as ComponentPool<T>
  }

  inline fun <reified T : ComponentBase> getOrCreatePool(): ComponentPool<T> =
      getOrCreatePool(T::class)

  /**
   * Clears all component pools.
   */
  fun clearPools() {
    componentPools.values.forEach { it.clear() }
  }

  /**
   * Clears a specific [Entity] from all component pools.
   *
   * @param entID The ID of the [Entity] to clear.
   */
  internal fun clearEntityFromPools(entID: Long) {
    // Removes the entity from every pool created so far; pools created later start without it.
    componentPools.values.forEach { it.clearEnt(entID) }
  }

  internal fun attributeListenerCount(): Long {
    return attributeListeners_.size.toLong()
  }

  internal fun componentListenerCount(): Long {
    return componentListeners_.size.toLong()
  }

  internal fun eventListenerEntityCount(): Long {
    return eventListeners_.size.toLong()
  }

  internal fun deleteListenerCount(): Long {
    return deleteListeners_.size.toLong()
  }

  /**
   * Creates an [Entity] with a specific ID.
   *
   * **System API warning:** This has dangers.
   * [id] must not conflict with any existing entities to avoid undefined behavior.
   *
   * @param id The ID to assign to the new [Entity].
   * @return A new [Entity] instance with the specified ID.
   */
  fun createUniqueEntity(id: Long): Entity {
    return Entity(this, id)
  }

  /**
   * Produces [k0, v0, k1, v1, ...] in HashMap iteration order; an empty map gives an empty array.
   * Each += allocates a new array and copies everything added so far.
   */
  private fun flattenMapForJNI(map: HashMap<*, *>): Array<Any?> {
    var list = arrayOf<Any?>()
    for (mi in map) {
      list += mi.key
      list += mi.value
    }
    return list
  }

  /**
   * Expects alternating keys and values; an odd length throws ArrayIndexOutOfBoundsException on
   * the last key's missing value. Later pairs overwrite earlier ones with equal keys. A null key
   * or value fails the is-check for a non-nullable T or V, and then throws NullPointerException
   * from !! while the message is built.
   */
  inline fun <reified T, reified V> unflattenArrForJNI(arr: Array<Any?>): HashMap<T, V> {
    val map = hashMapOf<T, V>()
    for (vv in (0 until arr.size).step(2)) {
      val a = arr[vv]
      val b = arr[vv + 1]
      if (a is T && b is V) {
        map[a] = b
      } else {
        val keyType: String = T::class.java.toString()
        val valueType: String = V::class.java.toString()
        throw RuntimeException(
            "Your getMap types dont match component Map types. \n Your getMap types :: <${keyType}, ${valueType}> \n the component Map types :: <${a!!::class.java.name}, ${b!!::class.java.name}> ")
      }
    }
    return map
  }

  /**
   * Creates an entity ID for an empty entity.
   * Use [createEntity] instead of using this and constructing an [Entity] using that ID
   *
   * @return The ID assigned to the new entity.
   */
  fun allocateEntity(): Long {
    return nativeCreateEntity(dataModel_)
  }

  /**
   * Registers an EntityAttribute as a linked entity attribute.
   * 
   * This is a system API.
   * 
   * @param attributeID The attribute ID to register.
   */
  @SpatialSDKExperimentalAPI
  fun registerLinkedEntityAttribute(attributeID: Int) {
    nativeRegisterLinkedEntityAttribute(dataModel_, attributeID)
  }

  /**
   * Creates a global entity ID for an empty entity.
   * Use [createEntity] instead of using this and constructing an [Entity] using that ID
   *
   * This is a system API.
   *
   * @return The ID assigned to the new entity.
   */
  @SpatialSDKExperimentalAPI
  fun allocateGlobalEntity(): Long {
    return nativeCreateGlobalEntity(dataModel_)
  }

  /**
   * Creates a non-networked entity ID for an empty entity.
   * Use [createEntity] instead of using this and constructing an [Entity] using that ID
   *
   * This is a system API.
   *
   * @return The ID assigned to the new entity.
   */
  @SpatialSDKExperimentalAPI
  fun allocateNonNetworkedEntity(): Long {
    return nativeCreateNonNetworkedEntity(dataModel_)
  }

  /**
   * Creates an empty entity with a generated ID.
   *
   * @return The newly created empty [Entity].
   */
  fun createEntity(): Entity {
    return Entity(this, nativeCreateEntity(dataModel_))
  }

  /**
   * Gets the client ID of the data model.
   * 
   * This is a system API.
   * 
   * @return The client ID.
   */
  @SpatialSDKExperimentalAPI
  fun getClientID(): Long {
    return nativeGetClientID(dataModel_)
  }

  /**
   * Gets the data model ID.
   * 
   * @return The data model ID.
   */
  fun getDataModelId(): Long {
    return dataModel_
  }

  /**
   * Creates an [Entity] and adds the components in [components] to it.
   *
   * @param components The [ComponentBase] instances to add.
   * @return The newly created [Entity] with the added components.
   */
  fun createEntity(components: List<ComponentBase>): Entity {
    val ent = Entity(this, nativeCreateEntity(dataModel_))
    ent.setComponents(components)
    return ent
  }

  /**
   * Creates an [Entity] and adds the components in [components] to it.
   *
   * @param components The [ComponentBase] instances to add.
   * @return The newly created [Entity] with the added components.
   */
  fun createEntity(vararg components: ComponentBase): Entity {
    val ent = Entity(this, nativeCreateEntity(dataModel_))
    ent.setComponents(*components)
    return ent
  }

  /**
   * Checks if the entity with the given [eid] will be deleted.
   *
   * @param eid The entity ID to check.
   * @return `true` if the entity will be deleted, `false` otherwise.
   */
  fun willBeDeleted(eid: Long): Boolean {
    return nativeWillBeDeleted(dataModel_, eid)
  }

  /**
   * Deletes the entity with the given [eid] and drops its event listeners.
   *
   * @param eid The entity ID to delete.
   */
  fun deleteEntity(eid: Long) {
    // Event listeners for the ID are removed here at once; component pools are not cleared by this
    // call.
    nativeDeleteEntity(dataModel_, eid)
    eventListeners_.remove(eid)
  }

  /**
   * Called from native after registration in create or createWithClientId. Listeners run
   * synchronously in registration order, and cleared references are dropped as they are met. A
   * listener that registers or removes a delete listener during this loop makes the ArrayList
   * iterator throw ConcurrentModificationException.
   */
  @DoNotStrip private fun nativeDeleteCallback(eid: Long) {
    val iterator = deleteListeners_.iterator()
    while (iterator.hasNext()) {
      val ref = iterator.next()
      val holder = ref.get()
      if (holder != null) {
        holder(eid)
      } else {
        iterator.remove()
      }
    }
  }

  /**
   * Registers a listener that gets notified when entities are deleted from data model.
   *
   * The listener is held as a [java.lang.ref.WeakReference] to avoid memory leaks.
   * You must hold a strong reference to the returned [DeleteListenerHolder].
   *
   * This is a system API.
   *
   * @param listener Lambda function to execute, takes entity id.
   */
  @SpatialSDKExperimentalAPI
  fun registerDeleteListener(listener: (Long) -> Unit): DeleteListenerHolder {
    // The list holds only a weak reference, so the caller's reference keeps the holder alive. Once
    // the holder is collected, the next delete callback drops its entry.
    val holder = DeleteListenerHolder(listener)
    deleteListeners_.add(WeakReference(holder))
    return holder
  }

  /**
   * Removes a registered delete listener using its holder.
   *
   * This is a system API.
   *
   * @param holder The holder object returned by registerDeleteListener.
   */
  @SpatialSDKExperimentalAPI
  fun removeDeleteListener(holder: DeleteListenerHolder) {
    // Matches by identity and removes only the first match. Cleared references are left for the
    // delete callback to prune.
    val iterator = deleteListeners_.iterator()
    while (iterator.hasNext()) {
      val ref = iterator.next()
      val current = ref.get()
      if (current === holder) {
        iterator.remove()
        break
      }
    }
  }

  /**
   * Checks if the entity with the given [ent] is a local entity.
   *
   * @param ent The entity ID to check.
   * @return `true` if the entity is a local entity, `false` otherwise.
   */
  fun isLocalEntity(ent: Long): Boolean {
    return nativeIsLocalEntity(dataModel_, ent)
  }

  /**
   * Checks if the entity with the given ID is a global entity.
   *
   * This is a system API and shouldn't be used in apps.
   *
   * @param ent The entity ID to check.
   * @return `true` if the entity is a global entity, `false` otherwise.
   */
  @SpatialSDKExperimentalAPI
  fun isGlobalEntity(ent: Long): Boolean {
    return nativeIsGlobalEntity(dataModel_, ent)
  }
  
  /**
   * Checks if the entity with the given ID is a non-networked entity.
   *
   * This is a system API and shouldn't be used in apps.
   *
   * @param ent The entity ID to check.
   * @return `true` if the entity is a non-networked entity, `false` otherwise.
   */
  @SpatialSDKExperimentalAPI
  fun isNonNetworkedEntity(ent: Long): Boolean {
    return nativeIsNonNetworkedEntity(dataModel_, ent)
  }


  /**
   * Removes the association of an attribute ID from an entity.
   *
   * @param id The ID of the entity.
   * @param attribute The ID of the attribute to remove.
   */
  fun removeKeyValue(id: Long, attribute: Int) {
    nativeRemoveKeyValue(dataModel_, id, attribute)
  }

  /**
   * Removes the association of all the component's attributes from an entity.
   *
   * @param id The ID of the entity.
   * @param componentId The ID of the component to remove.
   * @param attributeKeys The attribute keys for the component.
   */
  fun removeComponent(id: Long, componentId: Int, attributeKeys: IntArray) {
    nativeRemoveComponent(dataModel_, id, componentId, attributeKeys)
  }

  /**
   * Sets the component data for an [Entity].
   *
   * Only attributes whose versions changed are sent.
   *
   * @param id The ID of the [Entity] to set the component data for.
   * @param component The [ComponentBase] instance to set the data from.
   * @param componentID The ID of the component type.
   *
   * **Must be called on the main thread**. [BuildConfig.DEBUG] builds will crash if not called on the main thread.
   * 
   * @return The resulting timestamp of the component data.
   */
  fun setKeyValueComponentData(
      id: Long,
      component: ComponentBase,
      componentID: Int,
  ): Long {
    // Off the main thread, release builds only log and continue; debug builds throw.
    if (!Looper.getMainLooper().isCurrentThread()) {
      logger.warnWithContext {
        "setKeyValueComponentData called off main thread - this will crash in future releases" to
            mapOf(
                "entityId" to id,
                "componentId" to componentID,
                "thread" to Thread.currentThread().name)
      }
      if (BuildConfig.DEBUG) {
          throw RuntimeException("setKeyValueComponentData must be called on the main thread")
      }
    }

    val companion = component.companion()
    val attributes = companion.attributeKeys()
    val types = companion.attributeTypes()

    // Check versions locally (no JNI)
    val changedAttrMask =
        if (attributes.isNotEmpty()) {
          checkWriteVersionsLocal(id, attributes.size, attributes, component.attributeVersions)
        } else {
          0L
        }

    // A component with no attributes always reaches native. Otherwise an all-clear mask skips the
    // call and returns the component's existing timestamp.
    val sendData = (attributes.isEmpty() || changedAttrMask != 0L)
    if (!sendData) {
      DM_Stats_ComponentSetSkips = DM_Stats_ComponentSetSkips.inc()
      return component.timeStamp
    }

    // Count actual active types (excluding DEFAULT) of the changed attributes
    val (intCount, longCount, floatCount, objCount) =
        if (attributes.isNotEmpty() && changedAttrMask == (if (attributes.size < 64) (1L shl attributes.size) - 1L else -1L)) {
          // When every attribute changed, the precomputed per-type counts are reused. The mask for
          // n attributes is (1 shl n) - 1, e.g. 0b111 for three, and -1 (all bits) from 64 up. The
          // counts destructure as int, long, float, object, the same order as the intArrayOf
          // below.
          companion.attributeTypeCounts()
        } else {
          var iCount = 0
          var lCount = 0
          var fCount = 0
          var oCount = 0
          for (i in attributes.indices) {
            if ((changedAttrMask and (1L shl i)) != 0L) {
              // Slot widths per type must match the packing loop below and the unpacking in
              // getKeyValueComponentData. VECTOR2 takes 2 floats, VECTOR3 3, VECTOR4 4 and POSE 7;
              // UUID takes 2 longs; TIME, LONG and ENTITY take 1 long each; STRING, TUPLE, URI and
              // MAP take 1 object each. Example: POSE, INT and UUID all changed give 7 floats, 1
              // int and 2 longs.
              when (AttributePrimitive.fromIndex(types[i])) {
                AttributePrimitive.FLOAT -> fCount++
                AttributePrimitive.VECTOR2 -> fCount += 2
                AttributePrimitive.VECTOR3 -> fCount += 3
                AttributePrimitive.VECTOR4 -> fCount += 4
                // Seven floats: three for translation and four for the quaternion.
                AttributePrimitive.POSE -> fCount += 7
                AttributePrimitive.INT -> iCount++
                AttributePrimitive.TIME,
                AttributePrimitive.LONG,
                AttributePrimitive.ENTITY -> lCount++
                AttributePrimitive.UUID -> lCount += 2
                AttributePrimitive.STRING,
                AttributePrimitive.TUPLE,
                AttributePrimitive.URI,
                AttributePrimitive.MAP -> oCount++
                AttributePrimitive.DEFAULT -> {}
              }
            }
          }
          intArrayOf(iCount, lCount, fCount, oCount)
        }

    // Use ThreadLocal pooled arrays when small enough, otherwise allocate
    val floatValues = if (floatCount < CONSTANT_ARRAY_COUNT) floatValues_.get() else FloatArray(floatCount)
    // Pooled arrays are per thread and reused by later calls on that thread, so entries past the
    // counts hold stale values. Only the first count entries of each are written here.
    val intValues = if (intCount < CONSTANT_ARRAY_COUNT) intValues_.get() else IntArray(intCount)
    val longValues = if (longCount < CONSTANT_ARRAY_COUNT) longValues_.get() else LongArray(longCount)
    val objValues = if (objCount < CONSTANT_ARRAY_COUNT) objValues_.get() else arrayOfNulls<Any?>(objCount)

    // Populate arrays from the changed component attributes
    var floatI = 0
    var intI = 0
    var longI = 0
    var objI = 0
    val attrSlots = component.attributeSlots
    for (i in attributes.indices) {
      // Only changed attributes are packed, contiguously in attribute order. The native call
      // receives all attribute keys and types plus the mask, so the mask alone says which
      // attributes the packed values belong to.
      if ((changedAttrMask and (1L shl i)) == 0L) continue
      val attr = attrSlots[i]
      when (AttributePrimitive.fromIndex(types[i])) {
        AttributePrimitive.FLOAT -> { floatValues[floatI++] = (attr as FloatAttribute).value }
        AttributePrimitive.VECTOR2 -> {
          val v = (attr as Vector2Attribute).value
          floatValues[floatI++] = v.x
          floatValues[floatI++] = v.y
        }
        AttributePrimitive.VECTOR3 -> {
          val v = (attr as Vector3Attribute).value
          floatValues[floatI++] = v.x
          floatValues[floatI++] = v.y
          floatValues[floatI++] = v.z
        }
        AttributePrimitive.VECTOR4 -> {
          // Color4Attribute shares the VECTOR4 type. Red, green, blue and alpha take the x, y, z
          // and w slots, and the read path rebuilds a Color4 in the same order.
          if (attr is Color4Attribute) {
            val v = attr.value
            floatValues[floatI++] = v.red
            floatValues[floatI++] = v.green
            floatValues[floatI++] = v.blue
            floatValues[floatI++] = v.alpha
          } else {
            val v = (attr as Vector4Attribute).value
            floatValues[floatI++] = v.x
            floatValues[floatI++] = v.y
            floatValues[floatI++] = v.z
            floatValues[floatI++] = v.w
          }
        }
        AttributePrimitive.POSE -> {
          val pose = (attr as PoseAttribute).value
          floatValues[floatI++] = pose.t.x
          floatValues[floatI++] = pose.t.y
          floatValues[floatI++] = pose.t.z
          // The quaternion is packed w first, then x, y, z; the read path unpacks in this order.
          floatValues[floatI++] = pose.q.w
          floatValues[floatI++] = pose.q.x
          floatValues[floatI++] = pose.q.y
          floatValues[floatI++] = pose.q.z
        }
        AttributePrimitive.INT -> {
          // The int slot carries IntAttribute values, booleans as 1 or 0, enum ordinals, and any
          // other attribute whose get() returns an Int. A non-Int value throws ClassCastException
          // here.
          intValues[intI++] =
              when (attr) {
                is IntAttribute -> attr.value
                is BooleanAttribute -> if (attr.value) 1 else 0
                is EnumAttribute<*> -> attr.value.ordinal
                else -> attr!!.get() as Int
              }
        }
        AttributePrimitive.TIME -> { longValues[longI++] = (attr as TimeAttribute).value }
        AttributePrimitive.LONG -> { longValues[longI++] = (attr as LongAttribute).value }
        AttributePrimitive.ENTITY -> {
          val entityId = (attr as EntityAttribute).value.id
          // This throws before the native call, so nothing from this write reaches the data model
          // when the entity value is rejected.
          validateEntityAttribute(id, entityId)
          longValues[longI++] = entityId
        }
        AttributePrimitive.UUID -> {
          val uuid = (attr as UUIDAttribute).value
          // The least significant bits go first. The read path passes them back to UUID(msb, lsb),
          // whose constructor takes the most significant half first.
          longValues[longI++] = uuid.leastSignificantBits
          longValues[longI++] = uuid.mostSignificantBits
        }
        // TUPLE attributes are packed as the String value of a StringAttribute.
        AttributePrimitive.STRING,
        AttributePrimitive.TUPLE -> { objValues[objI++] = (attr as StringAttribute).value }
        // URIs cross as strings and are reparsed with Uri.parse on read.
        AttributePrimitive.URI -> { objValues[objI++] = (attr as URIAttribute).value.toString() }
        // Maps cross as one flat array of alternating keys and values; see flattenMapForJNI.
        AttributePrimitive.MAP -> {
          @Suppress("UNCHECKED_CAST")
          objValues[objI++] =
              flattenMapForJNI((attr as ExperimentalMapAttribute<*, *>).map as HashMap<Any, Any>)
        }
        AttributePrimitive.DEFAULT -> {}
      }
    }

    DM_Stats_ComponentSets = DM_Stats_ComponentSets.inc()
    // asLongArray shares storage with attributeVersions rather than copying it, so any version
    // values native writes into this array land in the component directly.
    return nativeSetKeyValueComponentData(
        dataModel_,
        id,
        attributes.size,
        attributes,
        types,
        floatValues!!,
        intValues!!,
        longValues!!,
        objValues!!,
        componentID,
        // ComponentTypeID
        component.attributeVersions.asLongArray(),
        changedAttrMask,
    )
  }

  internal fun childrenOfAttrId(entityID: Long, typeID: Int): LongArray? {
    return nativeChildrenOfAttrId(dataModel_, entityID, typeID)
  }

  fun findByPath(
      startID: Long,
      parentEdgeAttrID: Int,
      nameAttrID: Int,
      segments: Array<String>
  ): Long {
    return nativeFindByPath(dataModel_, startID, parentEdgeAttrID, nameAttrID, segments)
  }


  /**
   * Gets the component data for an [Entity].
   *
   * @param id The ID of the [Entity] to get the data from.
   * @param component The [ComponentBase] instance to update.
   * @param componentID The ID of the component type.
   * @param inTimeStamp The last read timestamp for caching.
   * @param cachable Whether the data can be cached.
   * @return The tick at which changes were reflected.
   *
   * **Must be called on the main thread**. [BuildConfig.DEBUG] builds will crash if not called on the main thread.
   */
  fun getKeyValueComponentData(
      id: Long,
      component: ComponentBase,
      componentID: Int,
      inTimeStamp: Long,
      cachable: Boolean,
  ): Long {
    if (!Looper.getMainLooper().isCurrentThread()) {
      logger.warnWithContext {
        "getKeyValueComponentData called off main thread - this will crash in future releases" to
            mapOf(
                "entityId" to id,
                "componentId" to componentID,
                "thread" to Thread.currentThread().name)
      }
      if (BuildConfig.DEBUG) {
          throw RuntimeException("getKeyValueComponentData must be called on the main thread")
      }
    }

    val companion = component.companion()
    val attributes = companion.attributeKeys()
    val types = companion.attributeTypes()

    // Count actual active types (excluding DEFAULT)
    val (intCount, longCount, floatCount, objCount) =
        if (attributes.isNotEmpty()) {
          // Reads size the arrays for every attribute, because native may return any of them.
          companion.attributeTypeCounts()
        } else {
          intArrayOf(0, 0, 0, 0)
        }

    // Use ThreadLocal pooled arrays when small enough, otherwise allocate
    val floatValues: FloatArray =
        if (floatCount < CONSTANT_ARRAY_COUNT) floatValues_.get() else FloatArray(floatCount)
    val intValues: IntArray =
        if (intCount < CONSTANT_ARRAY_COUNT) intValues_.get() else IntArray(intCount)
    val longValues: LongArray =
        if (longCount < CONSTANT_ARRAY_COUNT) longValues_.get() else LongArray(longCount)
    val objValues: Array<Any?> =
        if (objCount < CONSTANT_ARRAY_COUNT) objValues_.get() else arrayOfNulls(objCount)
    // This is a single-slot out parameter: native writes the changed-attribute mask into index 0.
    val attrMask = changedMask_.get()

    if (attributes.isNotEmpty()) {
      // The reader keyed by the component ID gives one version for the whole component, checked
      // before any per-attribute lookups.
      val vr = getVersionTableReader(componentID)
      vr.refreshIfNeeded()
      var table_ver = vr.lookupInTable(id)

      // Skip native only if version matches (data hasn't changed)
      if (inTimeStamp != 0L && table_ver == inTimeStamp) {
        // Skip only if every attribute's current table version matches what was last read.
        val vc = resolveReaders(attributes, attributes.size)
        // A zero inTimeStamp means there was no earlier read, and it always takes the native path.
        // Otherwise every attribute version must equal the cached attributeVersions, and table_ver
        // is raised to the largest attribute version seen.
        for (ci in attributes.indices) {
          vc[ci]!!.refreshIfNeeded()
        }
        var allMatch = true
        for (ci in attributes.indices) {
          val attrVer = vc[ci]!!.lookupInTable(id)
          if (attrVer.toULong() != component.attributeVersions[ci]) {
            allMatch = false
            break
          }
          if (attrVer > table_ver) {
            table_ver = attrVer
          }
        }
        if (allMatch) {
          DM_Stats_ComponentGets = DM_Stats_ComponentGets.inc()
          // This counts per attribute, not per component. Both read-skip getters add it to the
          // native counts, and resetAttributeCounters zeroes it.
          directMemoryReadVersionSkips_ += attributes.size
          if (cachable) {
            DM_Stats_ComponentCacheChecks = DM_Stats_ComponentCacheChecks.inc()
            DM_Stats_ComponentCacheSuccess = DM_Stats_ComponentCacheSuccess.inc()
          }
          // The per-thread mask is cleared so it reads as "no attribute changed" after this early
          // return.
          attrMask[0] = 0L
          // Inside this branch inTimeStamp is non-zero, so table_ver is returned only for a
          // negative inTimeStamp.
          return if (inTimeStamp > 0L) inTimeStamp else table_ver
        }
      }
    }

    // Below cache level 2, zero is passed, so native receives no last-read timestamp.
    val result =
        nativeGetKeyValueComponentData(
            dataModel_,
            id,
            attributes.size,
            attributes,
            types,
            floatValues,
            intValues,
            longValues,
            objValues,
            componentID,
            if (BuildConfig.COMPONENTCACHE_LEVEL >= 2) inTimeStamp else 0L,
            component.attributeVersions.asLongArray(),
            attrMask!!,
        )

    DM_Stats_ComponentGets = DM_Stats_ComponentGets.inc()
    if (cachable) {
      DM_Stats_ComponentCacheChecks = DM_Stats_ComponentCacheChecks.inc()
      // A result equal to inTimeStamp counts as a cache hit. Only at cache level 2 or above does
      // that hit return early and skip the unpacking below.
      if (result == inTimeStamp) {
        DM_Stats_ComponentCacheSuccess = DM_Stats_ComponentCacheSuccess.inc()
        if (BuildConfig.COMPONENTCACHE_LEVEL >= 2) {
          return inTimeStamp
        }
      }
    }

    // Bits set here select which attributes native placed in the arrays, packed contiguously in
    // attribute order as in the write path.
    val changedMaskValue = attrMask[0]

    // Write values back into attributeSlots and honor the changeMask
    var floatI = 0
    var intI = 0
    var longI = 0
    var objI = 0
    val attrSlots = component.attributeSlots
    for (i in attributes.indices) {
      val attr = attrSlots[i]
      // The cursors advance only for set bits, so unchanged attributes consume no slots.
      if ((changedMaskValue and (1L shl i)) == 0L) continue
      when (AttributePrimitive.fromIndex(types[i])) {
        AttributePrimitive.FLOAT -> (attr as FloatAttribute).value = floatValues[floatI++]
        AttributePrimitive.VECTOR2 -> {
          val x = floatValues[floatI++]; val y = floatValues[floatI++]
          // The value is replaced only when a component differs, so equal values keep the existing
          // object and no new watched wrapper is allocated. Float != is true for NaN, so a NaN
          // component is always replaced.
          if ((attr as Vector2Attribute).value.x != x || attr.value.y != y)
            attr.value = WatchedVector2(attr, Vector2(x, y))
        }
        AttributePrimitive.VECTOR3 -> {
          val x = floatValues[floatI++]; val y = floatValues[floatI++]; val z = floatValues[floatI++]
          if ((attr as Vector3Attribute).value.x != x || attr.value.y != y || attr.value.z != z)
            attr.value = WatchedVector3(attr, Vector3(x, y, z))
        }
        AttributePrimitive.VECTOR4 -> {
          val x = floatValues[floatI++]; val y = floatValues[floatI++]; val z = floatValues[floatI++]; val w = floatValues[floatI++]
          if (attr is Color4Attribute) {
            if (attr.value.red != x || attr.value.green != y || attr.value.blue != z || attr.value.alpha != w)
              attr.value = WatchedColor4(attr, Color4(x, y, z, w))
          } else {
            if ((attr as Vector4Attribute).value.x != x || attr.value.y != y || attr.value.z != z || attr.value.w != w)
              attr.value = WatchedVector4(attr, Vector4(x, y, z, w))
          }
        }
        AttributePrimitive.POSE -> {
          val x = floatValues[floatI++]; val y = floatValues[floatI++]; val z = floatValues[floatI++]
          // Values are unpacked as translation, then w, x, y, z, to match the write path.
          val qw = floatValues[floatI++]; val qx = floatValues[floatI++]; val qy = floatValues[floatI++]; val qz = floatValues[floatI++]
          if ((attr as PoseAttribute).value.t.x != x || attr.value.t.y != y || attr.value.t.z != z ||
              attr.value.q.w != qw || attr.value.q.x != qx || attr.value.q.y != qy || attr.value.q.z != qz)
            attr.value = WatchedPose(attr, Vector3(x, y, z), Quaternion(qw, qx, qy, qz))
        }
        // Attributes other than IntAttribute and BooleanAttribute, including enums, receive the
        // raw int through set().
        AttributePrimitive.INT -> {
          val v = intValues[intI++]
          when (attr) {
            is IntAttribute -> attr.value = v
            is BooleanAttribute -> attr.value = v != 0
            else -> attr!!.set(v)
          }
        }
        AttributePrimitive.TIME -> (attr as TimeAttribute).value = longValues[longI++]
        AttributePrimitive.LONG -> (attr as LongAttribute).value = longValues[longI++]
        AttributePrimitive.ENTITY -> {
          val eid = longValues[longI++]
          val entityAttr = attr as EntityAttribute
          if (entityAttr.value.id != eid) entityAttr.value = Entity(eid)
        }
        AttributePrimitive.UUID -> {
          val lsb = longValues[longI++]; val msb = longValues[longI++]
          if ((attr as UUIDAttribute).value.leastSignificantBits != lsb || attr.value.mostSignificantBits != msb)
            attr.value = UUID(msb, lsb)
        }
        AttributePrimitive.STRING, AttributePrimitive.TUPLE -> {
          val s = objValues[objI++] as String
          if ((attr as StringAttribute).value != s) attr.value = s
        }
        AttributePrimitive.URI -> {
          val uri = objValues[objI++] as String
          if ((attr as URIAttribute).value.toString() != uri) attr.value = Uri.parse(uri)
        }
        AttributePrimitive.MAP -> {
          // Maps are always replaced, with no equality check. A null key or value in the stored
          // data makes unflattenArrForJNI throw.
          @Suppress("UNCHECKED_CAST")
          (attr as ExperimentalMapAttribute<Any, Any>).map =
              unflattenArrForJNI<Any, Any>(objValues[objI++]!! as Array<Any?>)
        }
        AttributePrimitive.DEFAULT -> {}
      }
    }
    return result
  }

  /**
   * Gets the attribute value at a specific key in a map attribute.
   *
   * @param id The ID of the entity.
   * @param attribute The index of the attribute.
   * @param key The key in the map.
   * @return The value at the key, or null if it doesn't exist.
   */
  fun getAttributeValueAt(id: Long, attribute: Int, key: Any): Any? {
    val attributeIndex = nativeGetAttributeValueAt(dataModel_, id, attribute, key)
    if (attributeIndex == null) {
      return null
    } else {
      return attributeIndex
    }
  }

  /**
   * Sets the key value for a tuple type attribute.
   *
   * @param id The ID of the entity.
   * @param attribute The index of the attribute.
   * @param values The values to set for the tuple.
   */
  fun setKeyValueTuple(id: Long, attribute: Int, values: Array<Any?>) {
    nativeSetKeyValueTuple(dataModel_, id, attribute, values)
  }

  /**
   * Sets the key value for a map type attribute.
   *
   * @param id The ID of the entity.
   * @param attribute The index of the attribute.
   * @param values The map of values to set.
   */
  internal fun setKeyValueMap(id: Long, attribute: Int, values: HashMap<*, *>) {
    val list = flattenMapForJNI(values)
    nativeSetKeyValueMap(dataModel_, id, attribute, list)
  }

  /**
   * Sets the value at a specific key in a map attribute.
   *
   * @param id The ID of the entity.
   * @param attribute The index of the attribute.
   * @param key The key in the map.
   * @param value The value to set.
   * @return `true` if the operation was successful.
   */
  fun setKeyValueMapValueAt(id: Long, attribute: Int, key: Any, value: Any): Boolean {
    return nativeSetKeyValueMapValueAt(dataModel_, id, attribute, key, value)
  }

  /**
   * Sets the values of a map type attribute (deprecated).
   * Use [addToKeyValueMap] instead.
   * 
   * @param id The ID of the entity.
   * @param attribute The index of the attribute.
   * @param values The map of values to set.
   */
  internal fun addToKeyValueMapDeprecated(id: Long, attribute: Int, values: HashMap<*, *>) {
    // Uses the same native set call as setKeyValueMap, whereas addToKeyValueMap uses
    // nativeAddToKeyValueMap.
    val list = flattenMapForJNI(values)
    nativeSetKeyValueMap(dataModel_, id, attribute, list)
  }

  /**
   * Adds values to a map type attribute.
   *
   * @param id The ID of the entity.
   * @param attribute The index of the attribute.
   * @param values The map of values to add.
   */
  fun addToKeyValueMap(id: Long, attribute: Int, values: HashMap<*, *>) {
    val list = flattenMapForJNI(values)
    nativeAddToKeyValueMap(dataModel_, id, attribute, list)
  }

  /**
   * Checks if the entity has a value for the given attribute ID.
   * 
   * @param id The ID of the entity.
   * @param attribute The index of the attribute.
   * @return The result of checking if the entity has a value for the given attribute ID.
   */
  @Deprecated(message = "Use hasKey instead")
  fun hasKeyDeprecated(id: Long, attribute: Int): Boolean {
    return nativeHasKey(dataModel_, id, attribute)
  }

  /**
   * Checks if the entity has a value for the given attribute ID.
   * 
   * @param id The ID of the entity.
   * @param attribute The index of the attribute.
   * @return The result of checking if the entity has a value for the given attribute ID.
   */
  fun hasKey(id: Long, attribute: Int): Boolean {
    return nativeHasKey(dataModel_, id, attribute)
  }

  /**
   * Checks if the entity has values for all the given attribute IDs.
   * 
   * @param id The ID of the entity.
   * @param componentIds The indices of the components to check.
   * @return The result of checking if the entity has values for all the given attribute IDs.
   */
  fun hasAllKeys(id: Long, componentIds: IntArray): Boolean {
    return nativeHasAllKeys(dataModel_, id, componentIds)
  }

  /**
   * Returns the changed entities since the given version.
   * Also returns removed entities.
   * 
   * This is a system API.
   * 
   * @param sinceVersion The version to get changed entities since.
   * @param componentIds The indices of the components to filter.
   * @return The changed and removed entities.
   */
  @SpatialSDKExperimentalAPI
  fun getChangedEntitiesSinceWithRemoval(sinceVersion: ULong, componentIds: IntArray): LongArray? {
    // toLong reinterprets the bits, so versions above Long.MAX_VALUE arrive negative;
    // ULong.MAX_VALUE becomes -1.
    return nativeGetChangedEntitiesSinceWithRemoval(dataModel_, sinceVersion.toLong(), componentIds)
  }

  /**
   * Creates a filter handle resource that can be reused across multiple query calls.
   * 
   * This is a system API.
   * 
   * @param filterCode The filter code.
   * @param filterIntCode The filter int code.
   * @param filterLongCode The filter long code.
   * @param filterFloatCode The filter float code.
   * @param filterStringCode The filter string code.
   * @return A handle to the filter.
   */
  @SpatialSDKExperimentalAPI
  fun createFilterHandle(filterCode: IntArray?, filterIntCode: IntArray?, filterLongCode: LongArray?, filterFloatCode: FloatArray?, filterStringCode: Array<String>?): Long {
      // The handle is released through the companion's destroyFilterHandle, which takes no
      // DataModel.
      return nativeCreateFilterHandle(dataModel_, filterCode, filterIntCode, filterLongCode, filterFloatCode, filterStringCode)
  }

  /**
   * Like getChangedEntitiesSinceWithRemoval but takes a filter resource handle instead of inline filter code.
   * 
   * This is a system API.
   * 
   * @param sinceVersion The version to get changed entities since.
   * @param componentIds The indices of the components to filter.
   * @param filterHandle A filter handle created via createFilterHandle.
   * @return The changed and removed entities.
   */
  @SpatialSDKExperimentalAPI
  fun getChangedEntitiesSinceWithFilterAndRemoval(
      sinceVersion: ULong,
      componentIds: IntArray,
      filterHandle: Long
  ): LongArray? {
      // The same bit reinterpretation as above applies to sinceVersion.
      return nativeGetChangedEntitiesSinceWithFilterAndRemoval(dataModel_, sinceVersion.toLong(), componentIds, filterHandle)
  }

  /**
   * Gets the map attribute for an entity.
   *
   * @param id The ID of the entity
   * @param attribute The index of the attribute.
   * @return The map attribute.
   */
  inline fun <reified T, reified V> getKeyValueMap(id: Long, attribute: Int): HashMap<T, V> {
    // Goes through getDataModelId() because a public inline function cannot touch the private
    // dataModel_.
    var list = nativeGetKeyValueMap(getDataModelId(), id, attribute)
    return unflattenArrForJNI<T, V>(list)
  }

  /**
   * Sets the attribute metadata in the [DataModel].
   *
   * @param attribute The index of the attribute.
   * @param maxLatency The maximum latency for the attribute.
   * @param attributeType The [AttributePrimitive] type of the attribute.
   */
  internal fun setAttributeMetadata(
      attribute: Int,
      maxLatency: Int,
      attributeType: AttributePrimitive
  ) {
    // Sends the enum ordinal, so reordering AttributePrimitive changes the value native receives.
    nativeSetAttributeMetadata(dataModel_, attribute, maxLatency, attributeType.ordinal)
  }

  // Throws if an EntityAttribute with a non-networked entity value is assigned to a networked entity.
  private fun validateEntityAttribute(entID: Long, entAttrValue: Long) {
    // A non-networked entity may reference any entity; a networked entity may reference only
    // networked ones.
    if (isNonNetworkedEntity(entAttrValue) && !isNonNetworkedEntity(entID)) {
      throw IllegalArgumentException("An EntityAttribute with non-networked entity value:" + entAttrValue +
          " cannot be assigned to a networked entity id:" + entID +
          ". You can use the Entity.isNonNetworked() method to check if an entity is networked or not.")
    }
  }

  internal fun component(componentName: Int): LongArray? {
    return nativeGetAllEntitiesWithAttribute(dataModel_, componentName)
  }

  fun attribute(attribute: Int): List<Entity> {
    val entities = nativeGetAllEntitiesWithAttribute(dataModel_, attribute)
    // A null native result gives an empty list.
    return entities?.map { Entity(this, it) } ?: emptyList()
  }

  internal fun componentChanged(componentName: Int): LongArray? {
    return nativeGetChangedEntitiesWithAttribute(dataModel_, componentName)
  }

  internal fun attributeChanged(attribute: Int): LongArray? {
    return nativeGetChangedEntitiesWithAttribute(dataModel_, attribute)
  }

  fun deleted(): Sequence<Entity> {
    val entities = nativeGetDeletedEntities(dataModel_)
    // The ID array is fetched at call time; Entity objects are created lazily as the sequence is
    // iterated.
    return entities?.asSequence()?.map { Entity(this, it) } ?: emptySequence()
  }

  fun queryChanged(anyChanged: IntArray, required: IntArray): LongArray? {
    return nativeQueryChanged(dataModel_, anyChanged, required)
  }

  fun queryAll(any: IntArray, required: IntArray): LongArray? {
    return nativeQueryAll(dataModel_, any, required)
  }

  /**
   * Executes a query using the DSL.
   *
   * @param code The query DSL code.
   * @param sortCode The sort DSL code.
   * @param filterCode The filter DSL code.
   * @param filterIntValues The filter int values array.
   * @param filterLongValues The filter long values array.
   * @param filterFloatValues The filter float values array.
   * @param filterStringValues The filter string values array.
   * @return The IDs of the entities that match the query.
   */
  fun queryDSL(
      code: IntArray,
      sortCode: IntArray?,
      filterCode: IntArray?,
      filterIntValues: IntArray?,
      filterLongValues: LongArray?,
      filterFloatValues: FloatArray?,
      filterStringValues: Array<String>?
  ): LongArray? {
    return nativeQueryDSL(
        dataModel_,
        code,
        sortCode,
        filterCode,
        filterIntValues,
        filterLongValues,
        filterFloatValues,
        filterStringValues)
  }

  /**
   * Registers a listener for a specific attribute, invoked when changed.
   *
   * @param attribute The index of the attribute to listen for.
   * @param listener The lambda function to execute when the attribute changes.
   */
  fun registerAttributeListener(
      attribute: Int,
      listener: (Entity, DataModel, Int, Any?) -> Unit
  ) {
    // There is one listener per attribute ID; registering again replaces the previous one.
    attributeListeners_[attribute] = listener
  }

  /**
   * Registers a listener for a specific component, invoked when changed.
   *
   * @param componentID The ID of the component to listen for.
   * @param componentClass The class of the component.
   * @param listener The lambda function to execute when the component changes.
   */
  fun registerComponentListener(
      componentID: Int,
      componentClass: KClass<*>,
      listener: (Entity, DataModel, Int, ComponentBase, Any?) -> Unit
  ) {
    // There is one listener per component ID; registering again replaces the previous listener and
    // class.
    componentListeners_[componentID] = Pair(listener, componentClass)
  }

  /**
   * Bumps the version of the given component on an entity.
   *
   * This is a system API.
   *
   * @param entityId The ID of the entity to update.
   * @param componentId The ID of the component to update.
   */
  @SpatialSDKExperimentalAPI
  fun bumpComponentVersion(
      entityId: Long,
      componentId: Int,
      ) {
    nativeBumpComponentVersion(dataModel_, entityId, componentId)
  }

  /**
   * The number of write calls requested to all attributes.
   */
  fun getAttributeWriteCount(): Int {
    return nativeGetAttributeWriteCount(dataModel_)
  }

  /**
   * The number of write calls skipped.
   */
  fun getAttributeWriteSkipCount(): Int {
    return nativeGetAttributeWriteSkipCount(dataModel_)
  }

  /**
   * The number of read calls requested to all attributes.
   */
  fun getAttributeReadCount(): Int {
    return nativeGetAttributeReadCount(dataModel_)
  }

  /**
   * The number of read calls skipped.
   */
  fun getAttributeReadSkipCount(): Int {
    // Includes skips taken on this side in getKeyValueComponentData, which never reach native.
    return nativeGetAttributeReadSkipCount(dataModel_) + directMemoryReadVersionSkips_
  }

  /**
   * The number of write calls skipped due to version checks.
   */
  fun getAttributeWriteVersionSkipCount(): Int {
    return nativeGetAttributeWriteVersionSkipCount(dataModel_)
  }

  /**
   * The number of read calls skipped due to version checks.
   */
  fun getAttributeReadVersionSkipCount(): Int {
    // The same Kotlin-side skips are added here, so both read-skip getters count them.
    return nativeGetAttributeReadVersionSkipCount(dataModel_) + directMemoryReadVersionSkips_
  }

  /**
   * The number of entire component set calls skipped.
   */
  fun getComponentWriteSkipCount(): Int {
    return nativeGetComponentWriteSkipCount(dataModel_)
  }

  /**
   * Reset the call stats and skip counters
   */
  fun resetAttributeCounters() {
    nativeResetAttributeCounters(dataModel_)
    // Zeroed together with the native counters so the summed getters restart from zero.
    directMemoryReadVersionSkips_ = 0
  }

  /**
   * Removes a component listener for a specific component type.
   *
   * @param componentID The ID of the component to remove the listener from.
   */
  fun removeComponentListener(componentID: Int) {
    componentListeners_.remove(componentID)
  }

  /**
   * Registers a listener for a specific entity and event type, invoked when the event is sent.
   *
   * @param entity The [Entity] to listen for events on.
   * @param eventType The type of event to listen for.
   * @param listener The lambda function to execute when the event is received.
   */
  fun registerEventListener(
      entity: Entity,
      eventType: String,
      listener: (Entity, EventArgs) -> Unit
  ) {
    val group = eventListeners_.getOrPut(entity.id) { EventGroup() }
    // A new listener starts with no throttle, so it runs on the next matching send. Duplicates are
    // not filtered; the same lambda added twice runs twice.
    group.listeners_.getOrPut(eventType) { arrayListOf() }.add(Pair(listener, null))
  }

  fun getEventListenerForEvent(eventType: String): Set<Pair<Entity, (Entity, EventArgs) -> Unit>> {
    val result = mutableSetOf<Pair<Entity, (Entity, EventArgs) -> Unit>>()
    for ((entityID, eventGroup) in eventListeners_) {
      val listenersForEvent = eventGroup.listeners_[eventType]
      if (listenersForEvent != null) {
        for (listener in listenersForEvent) {
          result.add(Pair(Entity(this, entityID), listener.first))
        }
      }
    }
    return result
  }

  /**
   * Sends an event to an [Entity], invoking the registered listeners for that event type.
   *
   * @param entity The [Entity] to send the event to.
   * @param eventType The type of event to send.
   * @param eventArgs The arguments of the event.
   */
  fun sendEvent(
      entity: Entity,
      eventType: String,
      eventArgs: EventArgs,
  ) {
    // Entities or event types with no listeners return before logging.
    val group = eventListeners_[entity.id] ?: return
    val listeners = group.listeners_[eventType] ?: return
    val remainingListeners = arrayListOf<Pair<(Entity, EventArgs) -> Unit, Long?>>()
    logger.debugWithContext {
      "Dispatching event to listeners" to
          mapOf(
              "entityId" to entity.id,
              "eventType" to eventType,
              "listenerCount" to listeners.size)
    }
    // Each listener is paired with the earliest time, in milliseconds, at which it may run again,
    // or null. After a listener runs, its time becomes now plus eventArgs.throttleTime, read after
    // the call so the listener can set it. Example: throttleTime 100 at time 1000 stores 1100; a
    // send at 1050 skips the listener and keeps 1100.
    var stopped = false
    for ((fn, throttle) in listeners) {
      if (!stopped && (throttle == null || System.currentTimeMillis() >= throttle)) {
        fn(entity, eventArgs)
        if (eventArgs.throttleTime != null) {
          remainingListeners.add(Pair(fn, System.currentTimeMillis() + eventArgs.throttleTime!!))
        } else {
          remainingListeners.add(Pair(fn, null))
        }
        // Once a listener marks the event handled, later listeners are not called but stay
        // registered with their throttle unchanged. handled is checked only after a listener runs,
        // so the first eligible listener always runs.
        if (eventArgs.handled) {
          stopped = true
        }
      } else {
        // Throttled or not reached listeners stay registered
        remainingListeners.add(Pair(fn, throttle))
      }
    }
    // The rebuilt list replaces the old one. Registering a listener for this entity and event type
    // from inside a listener adds to the list being iterated, which throws
    // ConcurrentModificationException.
    group.listeners_[eventType] = remainingListeners
  }

  /**
   * Processes all registered listeners that are monitoring for changes.
   * For attributes this mean that it checks if the attribute has changed.
   * For components this mean that it checks if the component data has changed
   */
  fun processListeners() {
    for ((attribute, listener) in attributeListeners_) {
      attributeChanged(attribute)?.forEach { entityId ->
        listener(Entity(this, entityId), this, attribute, null)
      }
    }
    for ((componentId, listenerAndClass) in componentListeners_) {
      val (listener, klass) = listenerAndClass
      componentChanged(componentId)?.forEach { entityId ->
        val entity = Entity(this, entityId)
        // The component is read fresh for each changed entity, through the class given at
        // registration.
        val component = entity.getComponentFromKClass(klass)
        listener(entity, this, componentId, component, null)
      }
    }
  }

  /**
   * Registers a component dependency.
   * When a component is changed that registers on the dependent component also changes.
   *
   * @param changingComponent The ID of the component that changes.
   * @param dependent The ID of the component that depends on the changing component.
   */
  fun registerComponentDependent(changingComponent: Int, dependent: Int) {
    nativeRegisterComponentDependent(dataModel_, changingComponent, dependent)
  }

  /**
   * Gets the native handle to the data model.
   *
   * @return The native handle to the data model.
   */
  val handle: Long
    get() = dataModel_

  /**
   * Resets the [DataModel].
   */
  fun reset() {
    // Only native state is reset; component pools, listeners and version readers on this side are
    // kept.
    nativeReset(dataModel_)
    DM_Stats_Reset_Count = DM_Stats_Reset_Count.inc()
  }

  /**
   * Destroys the [DataModel] and releases any associated resources.
   */
  fun destroy() {
    // The order is: close introspection handles, clear Kotlin pools, free native state, zero the
    // handle. Afterward every native call here receives 0.
    introspectionHandles.forEach { it.close() }
    clearPools()
    nativeDestroy(dataModel_)
    dataModel_ = 0
  }

  /**
   * Gets the version ID of the last update.
   *
   * This is a system API.
   *
   * @return the last update version
   */
  @SpatialSDKExperimentalAPI
  val lastUpdateVersion: ULong
    // Reads GlobalLastUpdate and does not use this instance's handle.
    get() = GlobalLastUpdate.get()


  /**
   * Returns the set of registered component IDs that are currently present on the given entity.
   *
   * The method filters the list of registered [ComponentManager] component IDs down to only
   * those that actually exist on the entity, calling into native only once.
   *
   * @param entityId The entity ID to inspect.
   * @param componentManager The [ComponentManager] that contains all registered component IDs.
   * @return An [IntArray] of component IDs present on the entity. May be empty if none are set.
   */
  fun getComponentIdsForEntity(
      entityId: Long,
      componentManager: ComponentManager
  ): IntArray {
    // Keeps entries whose key equals their own componentId, i.e. the component IDs rather than
    // their attribute IDs, so native is queried once for the full list. A null result becomes an
    // empty array.
    val knownComponentIds =
        componentManager.attributeInfoMap.map
            .filter { (key, value) -> key == value.componentId }
            .keys
            .toIntArray()

    return nativeGetExistingKeys(dataModel_, entityId, knownComponentIds) ?: IntArray(0)
  }

  @FastNative
  private external fun nativeSetKeyValueComponentData(
      dataModel: Long,
      id: Long,
      attributeCount: Int,
      attributes: IntArray,
      types: IntArray,
      float_values: FloatArray,
      int_values: IntArray,
      long_values: LongArray,
      obj_values: Array<Any?>,
      component: Int,
      versionUpdates: LongArray,
      changeMask: Long,
  ): Long

  /**
   * Public so the inline getKeyValueMap can call it.
   */
  external fun nativeGetKeyValueMap(dataModel: Long, id: Long, attribute: Int): Array<Any?>

  @FastNative
  private external fun nativeGetKeyValueComponentData(
      dataModel: Long,
      id: Long,
      attributeCount: Int,
      attributes: IntArray,
      types: IntArray,
      float_values: FloatArray,
      int_values: IntArray,
      long_values: LongArray,
      obj_values: Array<Any?>,
      component: Int,
      lastReadTimeStamp: Long,
      versionCache: LongArray,
      changedMask: LongArray,
  ): Long

  private external fun nativeGetKeyValueTuple(dataModel: Long, id: Long, attribute: Int):Array<Any?>

  private external fun nativeHasKey(dataModel: Long, id: Long, attribute: Int): Boolean

  private external fun nativeHasAllKeys(
      dataModel: Long,
      id: Long,
      componentIds: IntArray
  ): Boolean
  
  private external fun nativeGetChangedEntitiesSinceWithRemoval(
      dataModel: Long,
      sinceVersion: Long,
      componentIds: IntArray
  ): LongArray?
  
  private external fun nativeCreateFilterHandle(
      dataModel: Long,
      filterCode: IntArray?,
      filterIntCode: IntArray?,
      filterLongCode: LongArray?,
      filterFloatCode: FloatArray?,
      filterStringCode: Array<String>?
  ): Long
  
  private external fun nativeGetChangedEntitiesSinceWithFilterAndRemoval(
      dataModel: Long,
      sinceVersion: Long,
      componentIds: IntArray,
      filterHandle: Long
  ): LongArray?

  private external fun nativeAddToKeyValueMap(dataModel: Long, id: Long, attribute: Int, v: Array<Any?>)

  private external fun nativeSetKeyValueMap(dataModel: Long, id: Long, attribute: Int, v: Array<Any?>)

  private external fun nativeSetKeyValueTuple(dataModel: Long, id: Long, attribute: Int, v: Array<Any?>)

  private external fun nativeSetKeyValueMapValueAt(dataModel: Long, id: Long, attribute: Int, key: Any, value: Any):Boolean

  private external fun nativeGetAttributeValueAt(dataModel_: Long, id: Long, attribute: Int, k: Any): Any?

  private external fun nativeGetExistingKeys(
      dataModel: Long,
      id: Long,
      keysToCheck: IntArray
  ): IntArray?

  private external fun nativeRegisterComponentDependent(
      dataModel: Long,
      changingComponent: Int,
      dependent: Int
  )

  private external fun nativeCreateEntity(dataModel: Long): Long

  private external fun nativeRegisterLinkedEntityAttribute(dataModel: Long, attributeID: Int)

  private external fun nativeCreateGlobalEntity(dataModel: Long): Long
  
  private external fun nativeCreateNonNetworkedEntity(dataModel: Long): Long

  private external fun nativeGetClientID(dataModel: Long): Long

  private external fun nativeDeleteEntity(dataModel: Long, id: Long)

  private external fun nativeRegisterDeleteCallback(dataModel: Long)

  private external fun nativeRemoveKeyValue(dataModel: Long, id: Long, attribute: Int)

  private external fun nativeRemoveComponent(
      dataModel: Long,
      id: Long,
      componentId: Int,
      attributeKeys: IntArray
  )

  private external fun nativeDestroy(dataModel: Long)

  private external fun nativeReset(dataModel: Long)

  private external fun nativeSetAttributeMetadata(
      dataModel: Long,
      attribute: Int,
      maxLatency: Int,
      attributeType: Int
  )

  private external fun nativeGetAttributeWriteCount(dataModel: Long):Int

  private external fun nativeGetAttributeWriteSkipCount(dataModel: Long):Int

  private external fun nativeGetAttributeReadCount(dataModel: Long):Int

  private external fun nativeGetAttributeReadSkipCount(dataModel: Long):Int

  private external fun nativeGetAttributeWriteVersionSkipCount(dataModel: Long):Int

  private external fun nativeGetAttributeReadVersionSkipCount(dataModel: Long):Int

  private external fun nativeGetComponentWriteSkipCount(dataModel: Long):Int

  private external fun nativeResetAttributeCounters(dataModel: Long)

  //
  // Data model foundation
  //
  private external fun nativeQueryChanged(
      dataModel: Long,
      anyChanged: IntArray,
      required: IntArray
  ): LongArray?

  private external fun nativeQueryAll(dataModel: Long, any: IntArray, required: IntArray): LongArray?

  private external fun nativeQueryDSL(
      dataModel: Long,
      code: IntArray,
      sortCode: IntArray?,
      filterCode: IntArray?,
      filterIntValues: IntArray?,
      filterLongValues: LongArray?,
      filterFloatValues: FloatArray?,
      filterStringValues: Array<String>?
  ): LongArray?

  private external fun nativeGetAllEntitiesWithAttribute(dataModel: Long, attribute: Int): LongArray?

  private external fun nativeGetChangedEntitiesWithAttribute(
      dataModel: Long,
      attribute: Int
  ): LongArray?

  private external fun nativeGetDeletedEntities(dataModel: Long): LongArray?

  private external fun nativeChildrenOfAttrId(dataModel: Long, entityID: Long, typeID: Int): LongArray?

  private external fun nativeFindByPath(dataModel: Long, startID: Long, parentEdgeAttrID: Int, nameAttrID:Int , segments: Array<String>): Long

  private external fun nativeIsLocalEntity(dataModel: Long, id: Long): Boolean

  private external fun nativeIsGlobalEntity(dataModel: Long, id: Long): Boolean

  private external fun nativeIsNonNetworkedEntity(dataModel: Long, id: Long): Boolean

  private external fun nativeWillBeDeleted(dataModel: Long, id: Long): Boolean

  private external fun nativeBumpComponentVersion(
      dataModel: Long,
      entityId: Long,
      componentId: Int
  )

  @FastNative
  private external fun nativeCheckWriteVersions(
      dataModel: Long,
      id: Long,
      count: Int,
      attributes: IntArray,
      versions: LongArray,
  ): Long

  /** Direct NIO ByteBuffer for the version table. */
  @FastNative
  private external fun nativeGetVersionTableBuffer(dataModel: Long, attributeID: Int): ByteBuffer

  /** Direct NIO ByteBuffer for the generation counter. */
  @FastNative
  private external fun nativeGetGenerationBuffer(dataModel: Long, attributeID: Int): ByteBuffer
  
  private class EventGroup {
    val listeners_: HashMap<String, ArrayList<Pair<(Entity, EventArgs) -> Unit, Long?>>> = hashMapOf()
  }

  private val attributeListeners_: HashMap<Int, (Entity, DataModel, Int, Any?) -> Unit> = hashMapOf()
  private val componentListeners_: HashMap<Int, Pair<(Entity, DataModel, Int, ComponentBase, Any?) -> Unit, KClass<*>>> = hashMapOf()
  private val eventListeners_: HashMap<Long, EventGroup> = hashMapOf()
  private val deleteListeners_: MutableList<WeakReference<DeleteListenerHolder>> = arrayListOf()
  /**
   * Declared after the listener maps so they are already initialized when this is passed out
   * during construction.
   */
  private val introspectionHandles: List<Handle> = registerDataModelListenerIntrospection(this)

}
