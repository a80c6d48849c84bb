package com.meta.spatial.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads an attribute's shared version table.
 *
 * [getVersion] is a lock-free lookup in a per-attribute open-addressing table read from the
 * [DataModel]'s shared buffers. The table is reloaded whenever the generation counter changes.
 *
 * `0` ([EMPTY]) means "no entry".
 */
internal class SharedVersionTableReader(
    private val dataModel: DataModel,
    private val attributeID: Int,
) {
  private val genBuffer: ByteBuffer =
      dataModel.getGenerationBuffer(attributeID).order(ByteOrder.nativeOrder())
  // Var (not val): the buffer is replaced when the generation counter changes.
  @JvmField
  internal var tableBuffer: ByteBuffer =
      dataModel.getVersionTableBuffer(attributeID).order(ByteOrder.nativeOrder())
  @JvmField internal var capacity: Long = tableBuffer.getLong(OFFSET_CAPACITY)
  @JvmField internal var shift: Int = tableBuffer.getLong(OFFSET_SHIFT).toInt()
  @JvmField internal var cachedGeneration: Long = genBuffer.getLong(0)

  /** Version for [entityID], or [EMPTY] if absent. Lock-free. */
  fun getVersion(entityID: Long): Long {
    // Refreshing first keeps capacity and shift matched to the table buffer being probed.
    refreshIfNeeded()
    return lookupInTable(entityID)
  }

  internal fun lookupInTable(entityID: Long): Long {
    val mask = capacity - 1
    // Takes the top bits of the hashed key. Probing then wraps with capacity - 1, which keeps
    // slots in range only if capacity is a power of two.
    var slot = hash(entityID) ushr shift
    // The loop ends only when it finds the key or an empty slot, so the table must always keep at
    // least one empty slot.
    while (true) {
      // Each slot is 16 bytes and follows a 32-byte header; the key is at off and the version at
      // off + 8. For example, slot 2 gives 32 + 2 * 16 = 64.
      val off = (HEADER_SIZE + slot * SLOT_SIZE).toInt()
      val key = tableBuffer.getLong(off)
      if (key == entityID) return tableBuffer.getLong(off + Long.SIZE_BYTES)
      if (key == EMPTY) return EMPTY // linear probe ends at the first empty slot
      slot = (slot + 1) and mask
    }
  }

  internal fun refreshIfNeeded() {
    val generation = genBuffer.getLong(0)
    if (generation != cachedGeneration) {
      // Buffer, capacity and shift are reloaded together before cachedGeneration is updated.
      tableBuffer =
          dataModel.getVersionTableBuffer(attributeID).order(ByteOrder.nativeOrder())
      capacity = tableBuffer.getLong(OFFSET_CAPACITY)
      shift = tableBuffer.getLong(OFFSET_SHIFT).toInt()
      cachedGeneration = generation
    }
  }

  companion object {
    // Table layout constants.
    const val EMPTY: Long = 0L
    const val HEADER_SIZE = 32
    const val SLOT_SIZE = 16
    private const val OFFSET_CAPACITY = 0 // capacity
    private const val OFFSET_SHIFT = 16 // shift

    // Fibonacci (multiplicative) hashing; the slot is taken from the top bits of the product.
    private const val kFibonacciHash = -7046029254386353131L // 0x9E3779B97F4A7C15 as signed

    @JvmStatic
    internal fun hash(key: Long): Long = key * kFibonacciHash
  }
}
