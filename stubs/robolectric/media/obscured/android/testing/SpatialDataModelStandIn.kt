// Stand-in for the spatial SDK's native runtime under Robolectric, not a rebuild of it: the data
// model's entity ids, its component attribute storage with the shared version tables that
// com.meta.spatial.core.DataModel reads, the queries of has/changed/and/or over that storage (how
// the SDK's systems find the entities to act on, such as new panels), and the GlobalLastUpdate
// counter. Every other native method of the SDK keeps Robolectric's default (a no-op returning
// 0/false/null), which needs `com.meta.spatial` instrumented (Robolectric then also makes
// System.loadLibrary a no-op).
// See SpatialRuntimeStandIn.kt for the configuration and how frames run.
package media.obscured.android.testing

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/** The version counter behind GlobalLastUpdate, shared with the data model's writes. */
internal object SpatialVersionCounter {
    // Versions 0 (an empty table slot) and 1 (what a new component's attributes start at) are
    // never handed out, so the counter starts at 1 and the first increment gives 2.
    val buffer: ByteBuffer = ByteBuffer.allocateDirect(Long.SIZE_BYTES).order(ByteOrder.nativeOrder()).putLong(0, 1L)

    fun incAndGet(): Long = (buffer.getLong(0) + 1).also { buffer.putLong(0, it) }

    fun reset() {
        buffer.putLong(0, 1L)
    }
}

@Implements(className = "com.meta.spatial.core.GlobalLastUpdate", isInAndroidSdk = false)
class ShadowGlobalLastUpdate {
    companion object {
        @JvmStatic @Implementation fun nativeIncAndGet(): Long = SpatialVersionCounter.incAndGet()

        @JvmStatic @Implementation fun nativeGetBuffer(): ByteBuffer = SpatialVersionCounter.buffer

        @JvmStatic @Resetter fun resetStandIn() {
            SpatialVersionCounter.reset()
        }
    }
}

/** Hands out data model handles. */
@Implements(className = "com.meta.spatial.core.DataModel\$Companion", isInAndroidSdk = false)
class ShadowSpatialDataModelCompanion {
    @Implementation fun nativeCreateDataModel(): Long = ShadowSpatialDataModel.create()
}

/**
 * Entity ids and component attribute values of one data model. A write stores the changed
 * attributes' packed values and stamps them, and the component, with a new version from the
 * shared counter, both in the version tables and in the component's version array; a read unpacks
 * every stored attribute of the component and returns the component's version as its timestamp.
 */
@Implements(className = "com.meta.spatial.core.DataModel", isInAndroidSdk = false)
class ShadowSpatialDataModel {
    /** One attribute's packed value, in the slot widths DataModel packs it with. */
    internal class Slot(val floats: FloatArray, val ints: IntArray, val longs: LongArray, val objects: Array<Any?>)

    internal class Model {
        var lastEntityId = 0L
        val attributes = HashMap<Long, HashMap<Int, Slot>>()
        val components = HashMap<Long, HashSet<Int>>()
        val tables = HashMap<Int, VersionTable>()

        /** The versions written in the frame before the last tick: a query's "changed". */
        var changedAfter = 1L
        var changedUpTo = 1L

        fun table(attributeId: Int) = tables.getOrPut(attributeId) { VersionTable() }
    }

    @Implementation fun nativeCreateEntity(dataModel: Long): Long = model(dataModel).run { ++lastEntityId }

    @Implementation
    fun nativeHasKey(dataModel: Long, id: Long, attribute: Int): Boolean = model(dataModel).run {
        components[id]?.contains(attribute) == true || attributes[id]?.containsKey(attribute) == true
    }

    @Implementation
    fun nativeGetVersionTableBuffer(dataModel: Long, attributeID: Int): ByteBuffer = model(dataModel).table(attributeID).table

    @Implementation
    fun nativeGetGenerationBuffer(dataModel: Long, attributeID: Int): ByteBuffer = model(dataModel).table(attributeID).generation

    @Implementation
    fun nativeSetKeyValueComponentData(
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
    ): Long {
        val model = model(dataModel)
        val stored = model.attributes.getOrPut(id) { HashMap() }
        val version = SpatialVersionCounter.incAndGet()
        var f = 0
        var i = 0
        var l = 0
        var o = 0
        for (index in 0 until attributeCount) {
            if (changeMask and (1L shl index) == 0L) continue
            val (fw, iw, lw, ow) = widths(types[index])
            stored[attributes[index]] = Slot(
                float_values.copyOfRange(f, f + fw),
                int_values.copyOfRange(i, i + iw),
                long_values.copyOfRange(l, l + lw),
                obj_values.copyOfRange(o, o + ow),
            )
            f += fw
            i += iw
            l += lw
            o += ow
            model.table(attributes[index]).put(id, version)
            versionUpdates[index] = version
        }
        model.components.getOrPut(id) { HashSet() }.add(component)
        model.table(component).put(id, version)
        return version
    }

    @Implementation
    fun nativeGetKeyValueComponentData(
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
    ): Long {
        val model = model(dataModel)
        val stored = model.attributes[id]
        var mask = 0L
        var f = 0
        var i = 0
        var l = 0
        var o = 0
        for (index in 0 until attributeCount) {
            val slot = stored?.get(attributes[index]) ?: continue
            slot.floats.copyInto(float_values, f)
            slot.ints.copyInto(int_values, i)
            slot.longs.copyInto(long_values, l)
            slot.objects.copyInto(obj_values, o)
            f += slot.floats.size
            i += slot.ints.size
            l += slot.longs.size
            o += slot.objects.size
            versionCache[index] = model.table(attributes[index]).get(id)
            mask = mask or (1L shl index)
        }
        changedMask[0] = mask
        return model.table(component).get(id)
    }

    /**
     * The entities that match a query program: `has` (every one of the components), `changed` (any
     * one of them written in the last frame), `and`, `or`. A query with a sort or a filter, or with
     * another opcode, keeps the default (no result).
     */
    @Implementation
    fun nativeQueryDSL(
        dataModel: Long,
        code: IntArray,
        sortCode: IntArray?,
        filterCode: IntArray?,
        filterIntValues: IntArray?,
        filterLongValues: LongArray?,
        filterFloatValues: FloatArray?,
        filterStringValues: Array<String>?,
    ): LongArray? {
        if (sortCode != null || filterCode != null) return null
        val model = model(dataModel)
        /** Whether [id] matches the program at [at], and where that program ends. */
        fun match(id: Long, at: Int): Pair<Boolean, Int>? {
            val count = code[at + 1]
            val components = at + 2 until at + 2 + count
            return when (code[at]) {
                HAS -> components.all { model.components[id]?.contains(code[it]) == true } to at + 2 + count
                CHANGED -> components.any { model.table(code[it]).get(id) in model.changedAfter + 1..model.changedUpTo } to at + 2 + count
                AND, OR -> {
                    var end = at + 2
                    val matches = List(count) { match(id, end)?.also { end = it.second }?.first ?: return null }
                    (if (code[at] == AND) matches.all { it } else matches.any { it }) to end
                }
                else -> null
            }
        }
        return model.components.keys.sorted().filter { match(it, 0)?.first ?: return null }.toLongArray()
    }

    companion object {
        // QueryOpcode's encodings.
        private const val CHANGED = -1
        private const val HAS = -2
        private const val OR = -3
        private const val AND = -4

        private val models = HashMap<Long, Model>()
        private var lastHandle = 0L

        @JvmStatic @Resetter fun resetStandIn() {
            models.clear()
        }

        internal fun create(): Long = (++lastHandle).also { models[it] = Model() }

        /** The data model's tick: what was written since the last one becomes "changed". */
        internal fun tick(handle: Long) = model(handle).run {
            changedAfter = changedUpTo
            changedUpTo = SpatialVersionCounter.buffer.getLong(0)
        }

        private fun model(handle: Long): Model = models.getOrPut(handle) { Model() }

        /** The names of com.meta.spatial.core.AttributePrimitive, in the order of its type indices. */
        private val primitives: List<String> by lazy {
            Class.forName("com.meta.spatial.core.AttributePrimitive").enumConstants.map { (it as Enum<*>).name }
        }

        /** Floats, ints, longs and objects one attribute of the type takes, as DataModel packs it. */
        private fun widths(type: Int): IntArray = when (primitives[type]) {
            "FLOAT" -> intArrayOf(1, 0, 0, 0)
            "VECTOR2" -> intArrayOf(2, 0, 0, 0)
            "VECTOR3" -> intArrayOf(3, 0, 0, 0)
            "VECTOR4" -> intArrayOf(4, 0, 0, 0)
            "POSE" -> intArrayOf(7, 0, 0, 0)
            "INT" -> intArrayOf(0, 1, 0, 0)
            "TIME", "LONG", "ENTITY" -> intArrayOf(0, 0, 1, 0)
            "UUID" -> intArrayOf(0, 0, 2, 0)
            "STRING", "TUPLE", "URI", "MAP" -> intArrayOf(0, 0, 0, 1)
            else -> intArrayOf(0, 0, 0, 0)
        }
    }
}

/**
 * One attribute's shared version table in the layout SharedVersionTableReader reads: a 32-byte
 * header with the capacity at 0 and the shift at 16, then 16-byte slots of (entity id, version),
 * placed by Fibonacci hashing on the top bits and linear probing. Growing replaces the table
 * buffer and bumps the generation counter, which makes the readers fetch it again.
 */
internal class VersionTable {
    val generation: ByteBuffer = ByteBuffer.allocateDirect(Long.SIZE_BYTES).order(ByteOrder.nativeOrder())
    var table: ByteBuffer = allocate(INITIAL_CAPACITY)
        private set
    private var size = 0

    fun get(key: Long): Long {
        val offset = find(table, key)
        return if (table.getLong(offset) == key) table.getLong(offset + Long.SIZE_BYTES) else 0L
    }

    fun put(key: Long, version: Long) {
        var offset = find(table, key)
        if (table.getLong(offset) != key) {
            if ((size + 1) * 2 > capacity(table)) {
                grow()
                offset = find(table, key)
            }
            size++
            table.putLong(offset, key)
        }
        table.putLong(offset + Long.SIZE_BYTES, version)
    }

    private fun grow() {
        val old = table
        val grown = allocate(capacity(old) * 2)
        for (slot in 0 until capacity(old).toInt()) {
            val key = old.getLong(HEADER + slot * SLOT)
            if (key != 0L) {
                val offset = find(grown, key)
                grown.putLong(offset, key)
                grown.putLong(offset + Long.SIZE_BYTES, old.getLong(HEADER + slot * SLOT + Long.SIZE_BYTES))
            }
        }
        table = grown
        generation.putLong(0, generation.getLong(0) + 1)
    }

    private companion object {
        const val HEADER = 32
        const val SLOT = 16
        const val INITIAL_CAPACITY = 64L
        const val FIBONACCI = -7046029254386353131L

        fun capacity(buffer: ByteBuffer) = buffer.getLong(0)

        fun allocate(capacity: Long): ByteBuffer =
            ByteBuffer.allocateDirect((HEADER + capacity * SLOT).toInt()).order(ByteOrder.nativeOrder()).apply {
                putLong(0, capacity)
                putLong(16, (64 - java.lang.Long.numberOfTrailingZeros(capacity)).toLong())
            }

        /** The offset of the key's slot, or of the empty slot where it would go. */
        fun find(buffer: ByteBuffer, key: Long): Int {
            val mask = capacity(buffer) - 1
            var slot = (key * FIBONACCI) ushr buffer.getLong(16).toInt()
            while (true) {
                val offset = (HEADER + slot * SLOT).toInt()
                val found = buffer.getLong(offset)
                if (found == key || found == 0L) return offset
                slot = (slot + 1) and mask
            }
        }
    }
}
