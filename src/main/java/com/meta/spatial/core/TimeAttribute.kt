package com.meta.spatial.core

import kotlin.reflect.KProperty

public class TimeAttribute(key: Int, comp: ComponentBase, index: Int, value: Long) : TypedAbstractAttribute<Long>(key, comp, index) {

    public var value: Long = value

    init {
        // The attribute places itself in the component's slot at index when constructed.
        comp.attributeSlots[index] = this
    }

    /**
     * Reads through the delegate first check that the component is neither recycled nor old.
     */
    public operator fun getValue(thisRef: Any?, property: KProperty<*>): Long {
      checkIfComponentIsRecycled()
      checkIfComponentIsOld()
      return value
    }

    public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
        // Writing an equal value bumps no version.
        if (this.value == value) {
            return
        }
        this.value = value
        // Delegate writes take a new global version and stamp both the attribute and its
        // component. set() below stamps them the same way.
        stampNewVersion()
    }

    override fun set(value: Any) {
        value as Long
        if (this.value == value) {
            return
        }
        this.value = value
        stampNewVersion()
    }

    override fun get(): Any = value
}
