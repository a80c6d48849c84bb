/*
 * Pointer event kinds, each mapped to a fixed Int id from 0 to 5.
 */
package com.meta.spatial.runtime

enum class PointerEventType(val id: Int) {

    Hover(0),
    Unhover(1),
    Select(2),
    Unselect(3),
    Move(4),
    Cancel(5),
}
