/*
 * Collects components and later calls recycle on each one in a single pass, then empties the list.
 */
package com.meta.spatial.core

class ComponentRecyler {
    private val list = mutableListOf<ComponentBase>()
    fun recycle(component: ComponentBase) {
        list.add(component)
    }
    fun recycleAll() {
        for (comp in list) { comp.recycle() }
        list.clear()
    }
}
