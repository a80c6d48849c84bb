/*
 * Builds entity queries as a chain of nodes, each holding an int-encoded code array, and runs them
 * against a DataModel to produce a lazy sequence of Entity objects. A chain starts at a root node
 * whose only code is the query type; query and where create it, and the deprecated with calls add
 * nodes on top. Evaluating walks from the node it is called on back to the root, joining the code
 * arrays, attaches that node's sort and filter arrays, and passes everything to
 * DataModel.queryDSL. The forEach, map and first helpers then read reified component types for
 * each returned entity, turning read failures into RuntimeExceptions that name the component and,
 * when possible, the failing attribute.
 */
package com.meta.spatial.core

class Query
/**
 * prev_ links toward the root and is null only for the root, whose query_ holds a single QueryType
 * encoding; every other node's query_ holds opcodes and operands that eval and build join
 * together.
 */
private constructor(var prev_: Query?, var query_: IntArray) {

  companion object {
    /**
     * Wraps code in a two-node chain: a root carrying QueryType.DSL and a child carrying code.
     * That way eval and build find fullList equal to code and take the DSL branch. The returned
     * node has no sort or filter yet.
     */
    fun query(code: IntArray): Query {
      return Query(Query(null, intArrayOf(com.meta.spatial.core.QueryType.DSL.encoding)), code)
    }

    /**
     * Runs a query that build has already flattened against the data model from EntityContext;
     * throws IllegalArgumentException when no data model is available.
     */
    internal fun eval(preBuiltQuery: BuiltQuery): Sequence<Entity> {
      val dm =
          EntityContext.getDataModel()
              ?: throw IllegalArgumentException("Required value was null.")
      return eval(dm, preBuiltQuery)
    }

    /**
     * Unlike computeDSL, this does not reject an empty fullList. Whatever the BuiltQuery holds
     * goes straight to queryDSL, and a null result becomes an empty sequence.
     */
    internal fun eval(dm: DataModel, preBuiltQuery: BuiltQuery): Sequence<Entity> {
      val ls =
          dm.queryDSL(
              preBuiltQuery.fullList,
              preBuiltQuery.sortList,
              preBuiltQuery.filterList,
              preBuiltQuery.filterIntList,
              preBuiltQuery.filterLongList,
              preBuiltQuery.filterFloatList,
              preBuiltQuery.filterStringList,
          )
          ?: return emptySequence()
      // queryDSL returns its result array all at once; only the wrapping of each value into an
      // Entity is lazy, so work done while iterating does not change which values come back.
      return ls.asSequence().map { l -> Entity(dm, l) }
    }

    /**
     * Runs the block on a fresh QueryBuilder and hands its encoded array to query, so the block
     * alone defines the code array of the new chain.
     */
    fun where(initializer: QueryBuilder.() -> Unit): Query {
      val builder = QueryBuilder()
      builder.initializer()
      return query(builder.build())
    }

    /**
     * Encodes a HAS term as [opcode, count, types...]; for example has(7, 9) gives [HAS, 2, 7, 9],
     * four ints, and has() gives [HAS, 0].
     */
    fun has(vararg componentTypes: Int): IntArray {
      val result = IntArray(componentTypes.size + 2)
      result[0] = QueryOpcode.HAS.encoding
      result[1] = componentTypes.size
      System.arraycopy(componentTypes, 0, result, 2, componentTypes.size)
      return result
    }

    /**
     * Same layout as has but with the CHANGED opcode: opcode, number of types, then the types in
     * the given order.
     */
    fun changed(vararg componentTypes: Int): IntArray {
      val result = IntArray(componentTypes.size + 2)
      result[0] = QueryOpcode.CHANGED.encoding
      result[1] = componentTypes.size
      System.arraycopy(componentTypes, 0, result, 2, componentTypes.size)
      return result
    }

    /**
     * Same layout as has, with the CHANGED_SINCE opcode in the first slot.
     */
    fun changedSince(vararg componentTypes: Int): IntArray {
      val result = IntArray(componentTypes.size + 2)
      result[0] = QueryOpcode.CHANGED_SINCE.encoding
      result[1] = componentTypes.size
      System.arraycopy(componentTypes, 0, result, 2, componentTypes.size)
      return result
    }

    /**
     * Same layout as has, with the CHILDREN_OF opcode; the count still counts the ints that follow
     * it.
     */
    fun childrenOf(vararg componentTypes: Int): IntArray {
      val result = IntArray(componentTypes.size + 2)
      result[0] = QueryOpcode.CHILDREN_OF.encoding
      result[1] = componentTypes.size
      System.arraycopy(componentTypes, 0, result, 2, componentTypes.size)
      return result
    }

    /**
     * Same layout as has, but the ints are copied exactly as passed and the count is simply how
     * many were passed; what they mean is left to queryDSL.
     */
    fun hasChangedSince(vararg args: Int): IntArray {
      val result = IntArray(args.size + 2)
      result[0] = QueryOpcode.HAS_CHANGED_SINCE.encoding
      result[1] = args.size
      System.arraycopy(args, 0, result, 2, args.size)
      return result
    }

    /**
     * Combines terms as [OR, number of terms, term1..., termN...]. The count is of terms, not
     * ints, so a reader depends on each term's own header to find where it ends. For example
     * or(has(1, 2), has(3)) gives [OR, 2, HAS, 2, 1, 2, HAS, 1, 3], size 4 + 3 + 2 = 9.
     */
    fun or(vararg items: IntArray): IntArray {
      var offset = 2
      // Sized for every nested term plus the two header ints, so the copies below fill it exactly.
      val result = IntArray(items.sumOf { it.size } + 2)
      result[0] = QueryOpcode.OR.encoding
      result[1] = items.size
      for (item in items) {
        // Terms are copied back to back in argument order; offset starts just past the header and
        // advances by each term's length.
        System.arraycopy(item, 0, result, offset, item.size)
        offset += item.size
      }
      return result
    }

    /**
     * Same layout as or with the AND opcode; and(has(1), changed(2)) gives [AND, 2, HAS, 1, 1,
     * CHANGED, 1, 2].
     */
    fun and(vararg items: IntArray): IntArray {
      var offset = 2
      val result = IntArray(items.sumOf { it.size } + 2)
      result[0] = QueryOpcode.AND.encoding
      result[1] = items.size
      for (item in items) {
        System.arraycopy(item, 0, result, offset, item.size)
        offset += item.size
      }
      return result
    }
  }

  // Sort and filter are read only from the node that eval or build is called on; nodes further
  // down the chain are never consulted, so calling with after sort or filter returns a node
  // without them.
  private var sortBuilder: SortBuilder? = null

  // Set by filter; eval and build take from it both the encoded filter codes and the typed value
  // arrays passed alongside them.
  private var filterBuilder: FilterBuilder? = null

  // Each call replaces any earlier sort on this node rather than adding to it, and returns the
  // same node so calls can be chained.
  fun sort(initializer: SortBuilder.() -> Unit): Query {
    // Build new sort and attach it to this query
    val sb = SortBuilder()
    sb.initializer()
    sortBuilder = sb
    return this
  }

  // As with sort, a second call discards the first filter. The builder is only asked for its
  // arrays when eval or build runs, not here.
  fun filter(initializer: FilterBuilder.() -> Unit): Query {
    // Build new filter and attach it to this query
    val sb = FilterBuilder()
    sb.initializer()
    filterBuilder = sb
    return this
  }

  // Shared tail of eval. It rejects an empty code array, then forwards all seven arrays to
  // queryDSL in the order that call takes them, returning an empty sequence when queryDSL gives
  // null.
  private fun computeDSL(
      dm: DataModel,
      fullList: IntArray,
      sortList: IntArray?,
      filterList: IntArray?,
      filterIntList: IntArray?,
      filterLongList: LongArray?,
      filterFloatList: FloatArray?,
      filterStringList: Array<String>?,
  ): Sequence<Entity> {
    // This is the only emptiness check: a chain whose nodes contributed no codes, such as
    // query(intArrayOf()), fails here with IllegalArgumentException instead of reaching queryDSL.
    if (fullList.size < 1) {
      throw IllegalArgumentException("One or more components must be specified")
    }
    val ls =
        dm.queryDSL(
            fullList,
            sortList,
            filterList,
            filterIntList,
            filterLongList,
            filterFloatList,
            filterStringList,
        )
        ?: return emptySequence()
    return ls.asSequence().map { l -> Entity(dm, l) }
  }

  // Resolves the data model from EntityContext, throwing IllegalArgumentException when none is
  // set, then delegates to eval(dm).
  fun eval(): Sequence<Entity> {
    val dm =
        EntityContext.getDataModel() ?: throw IllegalArgumentException("Required value was null.")
    return eval(dm)
  }

  // Each call rebuilds the arrays and queries again with nothing cached, so repeated calls see the
  // data as it is at that moment.
  fun eval(dm: DataModel): Sequence<Entity> {
    var cur: Query? = this

    var fullList: IntArray? = null
    // Stays null when no sort was attached, so queryDSL receives null rather than an empty array.
    val sortList = sortBuilder?.let { it.build() }

    var filterList: IntArray? = null
    var filterIntList: IntArray? = null
    var filterLongList: LongArray? = null
    var filterFloatList: FloatArray? = null
    var filterStringList: Array<String>? = null

    filterBuilder?.let {
      // An empty encoded filter is passed as null, while the typed value arrays are still passed
      // exactly as the builder holds them.
      filterList = it.build().let { c -> if (c.isEmpty()) null else c }
      filterIntList = it.intArray
      filterLongList = it.longArray
      filterFloatList = it.floatArray
      filterStringList = it.stringArray
    }

    // Walks from this node toward the root, and each non-root node appends its codes after those
    // already gathered, so the newest node's codes come first. For query(has(1)).with(5) the walk
    // gives fullList = [5], then [5, HAS, 1, 1].
    while (cur != null) {
      val prev = cur.prev_
      if (prev != null) {
        val codes = cur.query_
        // The first node's array is used as is, and later nodes are copied into a fresh array, so
        // no node's query_ is changed by evaluation.
        fullList =
            fullList?.let { f ->
              // The node's codes are appended once
              var merged = f
              run {
                val temp = IntArray(merged.size + codes.size)
                System.arraycopy(merged, 0, temp, 0, merged.size)
                System.arraycopy(codes, 0, temp, merged.size, codes.size)
                merged = temp
              }
              merged
            }
                ?: codes
        cur = prev
      } else {
        // The root's single code decides how the joined arrays are run; DSL sends them to
        // computeDSL with the sort and filter of the node that eval was called on.
        when (QueryType.fromInt(cur.query_[0])) {
          QueryType.DSL ->
              return computeDSL(
                  dm,
                  fullList ?: throw java.lang.IllegalArgumentException("Required value was null."),
                  sortList,
                  filterList,
                  filterIntList,
                  filterLongList,
                  filterFloatList,
                  filterStringList,
              )
        }
      }
    }
    return emptyList<Entity>().asSequence()
  }

  // Runs the query and, for each entity in result order, reads a T component and passes it with
  // the entity to action. The first failed read stops the iteration with a RuntimeException, after
  // action has already run for the earlier entities.
  inline fun <reified T : ComponentBase> forEach(action: (Entity, T) -> Unit) {
    eval().forEach { entity ->
      val param =
          try {
            // Borrows a T instance from the data model's pool for this entity id and passes it to
            // readIntoComponent; that call's return value is what action receives.
            entity.readIntoComponent(entity.dataModel.getOrCreatePool(T::class).borrow(entity.id))
          } catch (e: GetComponentException) {
            // Try to get the attribute name from the attribute ID
            val attributeDetail =
                e.attributeId?.let { attrId ->
                  try {
                    // Access Companion via reflection to get attributeMetaData
                    val companionField = T::class.java.getDeclaredField("Companion")
                    // Passing null as the receiver works because a Kotlin companion object is
                    // exposed on the JVM as a static field named Companion.
                    val companion = companionField.get(null)
                    // Only a companion that is a ComponentCompanion supplies a metadata map;
                    // otherwise the message falls back to the numeric attribute id.
                    val metaDataMap =
                        if (companion is ComponentCompanion) companion.attributeMetaData()
                        else null
                    // The map is keyed by attribute id, and the second element of its pair is used
                    // as the display name; a missing entry also falls back to the id.
                    val attributeName = metaDataMap?.get(attrId)?.second
                    if (attributeName != null) {
                      "Attribute: \"$attributeName\""
                    } else {
                      "Attribute ID: ${e.attributeId}"
                    }
                  } catch (ex: Exception) {
                    // If reflection fails, just show the attribute ID
                    "Attribute ID: ${e.attributeId}"
                  }
                }
            // The message joins the component class, the entity, the attribute detail when an id
            // was present, and the original message, and keeps the GetComponentException as cause.
            // The catch clause below does not see this exception, because it only handles failures
            // thrown inside the try.
            throw RuntimeException(
                "Failed to get component ${T::class.java.name} for entity $entity" +
                    (if (attributeDetail != null) {
                      ". Error retrieving attribute: [$attributeDetail] from component: [${T::class.java.name}]"
                    } else {
                      ""
                    }) +
                    ": ${e.message ?: "Unknown error"}",
                e,
            )
          } catch (e: Exception) {
            // Any other failure, including one from the pool lookup, is wrapped with a shorter
            // message that carries no attribute detail.
            throw RuntimeException(
                "Failed to get component ${T::class.java} for entity $entity",
                e,
            )
          }
      action(entity, param)
    }
  }

  // Two-component form: for each entity A is read before B, and a failure reading either one stops
  // iteration before action runs for that entity.
  inline fun <reified A : ComponentBase, reified B : ComponentBase> forEach(
      action: (Entity, A, B) -> Unit,
  ) {
    eval().forEach { entity ->
      val paramA =
          try {
            entity.readIntoComponent(entity.dataModel.getOrCreatePool(A::class).borrow(entity.id))
          } catch (e: GetComponentException) {
            val attributeDetail =
                e.attributeId?.let { attrId ->
                  try {
                    val companionField = A::class.java.getDeclaredField("Companion")
                    val companion = companionField.get(null)
                    val metaDataMap =
                        if (companion is ComponentCompanion) companion.attributeMetaData()
                        else null
                    val attributeName = metaDataMap?.get(attrId)?.second
                    if (attributeName != null) {
                      "Attribute: \"$attributeName\""
                    } else {
                      "Attribute ID: ${e.attributeId}"
                    }
                  } catch (ex: Exception) {
                    "Attribute ID: ${e.attributeId}"
                  }
                }
            throw RuntimeException(
                "Failed to get component ${A::class.java.name} for entity $entity" +
                    (if (attributeDetail != null) {
                      ". Error retrieving attribute: [$attributeDetail] from component: [${A::class.java.name}]"
                    } else {
                      ""
                    }) +
                    ": ${e.message ?: "Unknown error"}",
                e,
            )
          } catch (e: Exception) {
            throw RuntimeException(
                "Failed to get component ${A::class.java} for entity $entity",
                e,
            )
          }
      // B is read with the same entity id and the same error handling as A, but only after A has
      // been read without error.
      val paramB =
          try {
            entity.readIntoComponent(entity.dataModel.getOrCreatePool(B::class).borrow(entity.id))
          } catch (e: GetComponentException) {
            val attributeDetail =
                e.attributeId?.let { attrId ->
                  try {
                    val companionField = B::class.java.getDeclaredField("Companion")
                    val companion = companionField.get(null)
                    val metaDataMap =
                        if (companion is ComponentCompanion) companion.attributeMetaData()
                        else null
                    val attributeName = metaDataMap?.get(attrId)?.second
                    if (attributeName != null) {
                      "Attribute: \"$attributeName\""
                    } else {
                      "Attribute ID: ${e.attributeId}"
                    }
                  } catch (ex: Exception) {
                    "Attribute ID: ${e.attributeId}"
                  }
                }
            throw RuntimeException(
                "Failed to get component ${B::class.java.name} for entity $entity" +
                    (if (attributeDetail != null) {
                      ". Error retrieving attribute: [$attributeDetail] from component: [${B::class.java.name}]"
                    } else {
                      ""
                    }) +
                    ": ${e.message ?: "Unknown error"}",
                e,
            )
          } catch (e: Exception) {
            throw RuntimeException(
                "Failed to get component ${B::class.java} for entity $entity",
                e,
            )
          }
      action(entity, paramA, paramB)
    }
  }

  // Three-component form: reads A, B, then C for each entity, each with the same error wrapping as
  // the single-type forEach.
  inline fun <
      reified A : ComponentBase,
      reified B : ComponentBase,
      reified C : ComponentBase,
  > forEach(action: (Entity, A, B, C) -> Unit) {
    eval().forEach { entity ->
      val paramA =
          try {
            entity.readIntoComponent(entity.dataModel.getOrCreatePool(A::class).borrow(entity.id))
          } catch (e: GetComponentException) {
            val attributeDetail =
                e.attributeId?.let { attrId ->
                  try {
                    val companionField = A::class.java.getDeclaredField("Companion")
                    val companion = companionField.get(null)
                    val metaDataMap =
                        if (companion is ComponentCompanion) companion.attributeMetaData()
                        else null
                    val attributeName = metaDataMap?.get(attrId)?.second
                    if (attributeName != null) {
                      "Attribute: \"$attributeName\""
                    } else {
                      "Attribute ID: ${e.attributeId}"
                    }
                  } catch (ex: Exception) {
                    "Attribute ID: ${e.attributeId}"
                  }
                }
            throw RuntimeException(
                "Failed to get component ${A::class.java.name} for entity $entity" +
                    (if (attributeDetail != null) {
                      ". Error retrieving attribute: [$attributeDetail] from component: [${A::class.java.name}]"
                    } else {
                      ""
                    }) +
                    ": ${e.message ?: "Unknown error"}",
                e,
            )
          } catch (e: Exception) {
            throw RuntimeException(
                "Failed to get component ${A::class.java} for entity $entity",
                e,
            )
          }
      val paramB =
          try {
            entity.readIntoComponent(entity.dataModel.getOrCreatePool(B::class).borrow(entity.id))
          } catch (e: GetComponentException) {
            val attributeDetail =
                e.attributeId?.let { attrId ->
                  try {
                    val companionField = B::class.java.getDeclaredField("Companion")
                    val companion = companionField.get(null)
                    val metaDataMap =
                        if (companion is ComponentCompanion) companion.attributeMetaData()
                        else null
                    val attributeName = metaDataMap?.get(attrId)?.second
                    if (attributeName != null) {
                      "Attribute: \"$attributeName\""
                    } else {
                      "Attribute ID: ${e.attributeId}"
                    }
                  } catch (ex: Exception) {
                    "Attribute ID: ${e.attributeId}"
                  }
                }
            throw RuntimeException(
                "Failed to get component ${B::class.java.name} for entity $entity" +
                    (if (attributeDetail != null) {
                      ". Error retrieving attribute: [$attributeDetail] from component: [${B::class.java.name}]"
                    } else {
                      ""
                    }) +
                    ": ${e.message ?: "Unknown error"}",
                e,
            )
          } catch (e: Exception) {
            throw RuntimeException(
                "Failed to get component ${B::class.java} for entity $entity",
                e,
            )
          }
      val paramC =
          try {
            entity.readIntoComponent(entity.dataModel.getOrCreatePool(C::class).borrow(entity.id))
          } catch (e: GetComponentException) {
            val attributeDetail =
                e.attributeId?.let { attrId ->
                  try {
                    val companionField = C::class.java.getDeclaredField("Companion")
                    val companion = companionField.get(null)
                    val metaDataMap =
                        if (companion is ComponentCompanion) companion.attributeMetaData()
                        else null
                    val attributeName = metaDataMap?.get(attrId)?.second
                    if (attributeName != null) {
                      "Attribute: \"$attributeName\""
                    } else {
                      "Attribute ID: ${e.attributeId}"
                    }
                  } catch (ex: Exception) {
                    "Attribute ID: ${e.attributeId}"
                  }
                }
            throw RuntimeException(
                "Failed to get component ${C::class.java.name} for entity $entity" +
                    (if (attributeDetail != null) {
                      ". Error retrieving attribute: [$attributeDetail] from component: [${C::class.java.name}]"
                    } else {
                      ""
                    }) +
                    ": ${e.message ?: "Unknown error"}",
                e,
            )
          } catch (e: Exception) {
            throw RuntimeException(
                "Failed to get component ${C::class.java} for entity $entity",
                e,
            )
          }
      action(entity, paramA, paramB, paramC)
    }
  }

  // Unlike forEach, this collects results: toList forces the lazy sequence, so every component
  // read and transform has run before map returns. transform must be crossinline because it is
  // called inside the Sequence.map lambda.
  inline fun <reified T : ComponentBase, R> map(crossinline transform: (Entity, T) -> R): List<R> =
      eval()
          .map { entity ->
            val param =
                try {
                  entity.readIntoComponent(
                      entity.dataModel.getOrCreatePool(T::class).borrow(entity.id))
                } catch (e: GetComponentException) {
                  // Try to get the attribute name from the attribute ID
                  val attributeDetail =
                      e.attributeId?.let { attrId ->
                        try {
                          val companionField = T::class.java.getDeclaredField("Companion")
                          val companion = companionField.get(null)
                          val metaDataMap =
                              if (companion is ComponentCompanion) companion.attributeMetaData()
                              else null
                          val attributeName = metaDataMap?.get(attrId)?.second
                          if (attributeName != null) {
                            "Attribute: \"$attributeName\""
                          } else {
                            "Attribute ID: ${e.attributeId}"
                          }
                        } catch (ex: Exception) {
                          "Attribute ID: ${e.attributeId}"
                        }
                      }
                  throw RuntimeException(
                      "Failed to get component ${T::class.java.name} for entity $entity" +
                          (if (attributeDetail != null) {
                            ". Error retrieving attribute: [$attributeDetail] from component: [${T::class.java.name}]"
                          } else {
                            ""
                          }) +
                          ": ${e.message ?: "Unknown error"}",
                      e,
                  )
                } catch (e: Exception) {
                  throw RuntimeException(
                      "Failed to get component ${T::class.java} for entity $entity",
                      e,
                  )
                }
            transform(entity, param)
          }
          .toList()

  // Two-component map: reads A then B for each entity and collects the transform results in result
  // order, with every read done before returning.
  inline fun <reified A : ComponentBase, reified B : ComponentBase, R> map(
      crossinline transform: (Entity, A, B) -> R
  ): List<R> =
      eval()
          .map { entity ->
            val paramA =
                try {
                  entity.readIntoComponent(
                      entity.dataModel.getOrCreatePool(A::class).borrow(entity.id))
                } catch (e: GetComponentException) {
                  val attributeDetail =
                      e.attributeId?.let { attrId ->
                        try {
                          val companionField = A::class.java.getDeclaredField("Companion")
                          val companion = companionField.get(null)
                          val metaDataMap =
                              if (companion is ComponentCompanion) companion.attributeMetaData()
                              else null
                          val attributeName = metaDataMap?.get(attrId)?.second
                          if (attributeName != null) {
                            "Attribute: \"$attributeName\""
                          } else {
                            "Attribute ID: ${e.attributeId}"
                          }
                        } catch (ex: Exception) {
                          "Attribute ID: ${e.attributeId}"
                        }
                      }
                  throw RuntimeException(
                      "Failed to get component ${A::class.java.name} for entity $entity" +
                          (if (attributeDetail != null) {
                            ". Error retrieving attribute: [$attributeDetail] from component: [${A::class.java.name}]"
                          } else {
                            ""
                          }) +
                          ": ${e.message ?: "Unknown error"}",
                      e,
                  )
                } catch (e: Exception) {
                  throw RuntimeException(
                      "Failed to get component ${A::class.java} for entity $entity",
                      e,
                  )
                }
            val paramB =
                try {
                  entity.readIntoComponent(
                      entity.dataModel.getOrCreatePool(B::class).borrow(entity.id))
                } catch (e: GetComponentException) {
                  val attributeDetail =
                      e.attributeId?.let { attrId ->
                        try {
                          val companionField = B::class.java.getDeclaredField("Companion")
                          val companion = companionField.get(null)
                          val metaDataMap =
                              if (companion is ComponentCompanion) companion.attributeMetaData()
                              else null
                          val attributeName = metaDataMap?.get(attrId)?.second
                          if (attributeName != null) {
                            "Attribute: \"$attributeName\""
                          } else {
                            "Attribute ID: ${e.attributeId}"
                          }
                        } catch (ex: Exception) {
                          "Attribute ID: ${e.attributeId}"
                        }
                      }
                  throw RuntimeException(
                      "Failed to get component ${B::class.java.name} for entity $entity" +
                          (if (attributeDetail != null) {
                            ". Error retrieving attribute: [$attributeDetail] from component: [${B::class.java.name}]"
                          } else {
                            ""
                          }) +
                          ": ${e.message ?: "Unknown error"}",
                      e,
                  )
                } catch (e: Exception) {
                  throw RuntimeException(
                      "Failed to get component ${B::class.java} for entity $entity",
                      e,
                  )
                }
            transform(entity, paramA, paramB)
          }
          .toList()

  // Returns the first entity in the result with its T component, or null when the query matches
  // nothing; a failure to read T throws instead of returning null.
  inline fun <reified T : ComponentBase> first(): Pair<Entity, T>? {
    // The whole query still runs through queryDSL; only the Entity wrapping stops after the first
    // element.
    val entity = eval().firstOrNull() ?: return null
    val param =
        try {
          entity.readIntoComponent(entity.dataModel.getOrCreatePool(T::class).borrow(entity.id))
        } catch (e: GetComponentException) {
          // Try to get the attribute name from the attribute ID
          val attributeDetail =
              e.attributeId?.let { attrId ->
                try {
                  // Access Companion via reflection to get attributeMetaData
                  val companionField = T::class.java.getDeclaredField("Companion")
                  val companion = companionField.get(null)
                  val metaDataMap =
                      if (companion is ComponentCompanion) companion.attributeMetaData() else null
                  val attributeName = metaDataMap?.get(attrId)?.second
                  if (attributeName != null) {
                    "Attribute: \"$attributeName\""
                  } else {
                    "Attribute ID: ${e.attributeId}"
                  }
                } catch (ex: Exception) {
                  // If reflection fails, just show the attribute ID
                  "Attribute ID: ${e.attributeId}"
                }
              }
          throw RuntimeException(
              "Failed to get component ${T::class.java.name} for entity $entity" +
                  (if (attributeDetail != null) {
                    ". Error retrieving attribute: [$attributeDetail] from component: [${T::class.java.name}]"
                  } else {
                    ""
                  }) +
                  ": ${e.message ?: "Unknown error"}",
              e,
          )
        } catch (e: Exception) {
          throw RuntimeException("Failed to get component ${T::class.java} for entity $entity", e)
        }
    return entity to param
  }

  // Two-component form of first that returns a Triple. It is null only when the result is empty,
  // and it reads A before B.
  inline fun <reified A : ComponentBase, reified B : ComponentBase> first_2(): Triple<
      Entity, A, B>? {
    val entity = eval().firstOrNull() ?: return null
    val paramA =
        try {
          entity.readIntoComponent(entity.dataModel.getOrCreatePool(A::class).borrow(entity.id))
        } catch (e: GetComponentException) {
          val attributeDetail =
              e.attributeId?.let { attrId ->
                try {
                  val companionField = A::class.java.getDeclaredField("Companion")
                  val companion = companionField.get(null)
                  val metaDataMap =
                      if (companion is ComponentCompanion) companion.attributeMetaData() else null
                  val attributeName = metaDataMap?.get(attrId)?.second
                  if (attributeName != null) {
                    "Attribute: \"$attributeName\""
                  } else {
                    "Attribute ID: ${e.attributeId}"
                  }
                } catch (ex: Exception) {
                  "Attribute ID: ${e.attributeId}"
                }
              }
          throw RuntimeException(
              "Failed to get component ${A::class.java.name} for entity $entity" +
                  (if (attributeDetail != null) {
                    ". Error retrieving attribute: [$attributeDetail] from component: [${A::class.java.name}]"
                  } else {
                    ""
                  }) +
                  ": ${e.message ?: "Unknown error"}",
              e,
          )
        } catch (e: Exception) {
          throw RuntimeException("Failed to get component ${A::class.java} for entity $entity", e)
        }
    val paramB =
        try {
          entity.readIntoComponent(entity.dataModel.getOrCreatePool(B::class).borrow(entity.id))
        } catch (e: GetComponentException) {
          val attributeDetail =
              e.attributeId?.let { attrId ->
                try {
                  val companionField = B::class.java.getDeclaredField("Companion")
                  val companion = companionField.get(null)
                  val metaDataMap =
                      if (companion is ComponentCompanion) companion.attributeMetaData() else null
                  val attributeName = metaDataMap?.get(attrId)?.second
                  if (attributeName != null) {
                    "Attribute: \"$attributeName\""
                  } else {
                    "Attribute ID: ${e.attributeId}"
                  }
                } catch (ex: Exception) {
                  "Attribute ID: ${e.attributeId}"
                }
              }
          throw RuntimeException(
              "Failed to get component ${B::class.java.name} for entity $entity" +
                  (if (attributeDetail != null) {
                    ". Error retrieving attribute: [$attributeDetail] from component: [${B::class.java.name}]"
                  } else {
                    ""
                  }) +
                  ": ${e.message ?: "Unknown error"}",
              e,
          )
        } catch (e: Exception) {
          throw RuntimeException("Failed to get component ${B::class.java} for entity $entity", e)
        }
    return Triple(entity, paramA, paramB)
  }

  // Each of these runs the full query again through eval. count goes through every result, while
  // any and none stop after the first entity, but by then queryDSL has already returned the whole
  // result.
  fun count() = eval().count()

  fun any() = eval().any()

  fun none() = eval().none()

  // Flattens the chain exactly as eval does and packages the arrays into a BuiltQuery for the
  // companion eval, so a query can be built once and run many times without walking the chain
  // again.
  internal fun build(): BuiltQuery {
    var cur: Query? = this

    var fullList: IntArray? = null
    val sortList = sortBuilder?.let { it.build() }

    var filterList: IntArray? = null
    var filterIntList: IntArray? = null
    var filterLongList: LongArray? = null
    var filterFloatList: FloatArray? = null
    var filterStringList: Array<String>? = null

    filterBuilder?.let {
      // Same empty-to-null rule as eval; here the sort and filter builders are read once, when
      // build runs, and later edits to them do not reach the BuiltQuery.
      filterList = it.build().let { c -> if (c.isEmpty()) null else c }
      filterIntList = it.intArray
      filterLongList = it.longArray
      filterFloatList = it.floatArray
      filterStringList = it.stringArray
    }

    // Same joining order as eval: the newest node's codes come first and the root adds none of its
    // own.
    while (cur != null) {
      val prev = cur.prev_
      if (prev != null) {
        val codes = cur.query_
        fullList =
            fullList?.let { f ->
              // The node's codes are appended once
              var merged = f
              run {
                val temp = IntArray(merged.size + codes.size)
                System.arraycopy(merged, 0, temp, 0, merged.size)
                System.arraycopy(codes, 0, temp, merged.size, codes.size)
                merged = temp
              }
              merged
            }
                ?: codes
        cur = prev
      } else {
        when (QueryType.fromInt(cur.query_[0])) {
          // Unlike computeDSL, this does not reject an empty fullList; it only checks that
          // fullList is not null.
          QueryType.DSL ->
              return BuiltQuery(
                  fullList ?: throw IllegalArgumentException("Required value was null."),
                  sortList,
                  filterList,
                  filterIntList,
                  filterLongList,
                  filterFloatList,
                  filterStringList,
              )
        }
      }
    }
    throw java.lang.Exception("Invalid query")
  }

  // Wraps this query, the event name and the listener in a QueryEventListenerManager; the manager
  // receives this node itself, not a BuiltQuery.
  @Deprecated("Use Entity's registerEventListener instead")
  fun <T : EventArgs> registerEventListener(
      eventName: String,
      listener: (Entity, T) -> Unit,
  ): QueryEventListenerManager<T> {
    return QueryEventListenerManager(this, eventName, listener)
  }

  // Adds a node whose codes are the single raw type id, with this node as prev. The new node
  // starts with no sort or filter, so sort and filter must be called on the node this returns.
  @Deprecated("Deprecated. Use Query's has API instead.")
  fun with(componentType: Int): Query {
    return Query(this, intArrayOf(componentType))
  }

  // Array form of with: all ids become one node's codes, kept in the given order and placed ahead
  // of the codes of earlier nodes when the chain is joined.
  @Deprecated("Deprecated. Use Query's has API instead.")
  fun with(componentTypes: Array<Int>): Query {
    return Query(this, componentTypes.toIntArray())
  }
}
