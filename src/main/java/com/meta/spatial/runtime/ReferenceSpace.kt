/*
 * Tracking reference spaces, each tied to a fixed Int code, with UNKNOWN as 0.
 */
package com.meta.spatial.runtime

enum class ReferenceSpace(val space: Int) {
    UNKNOWN(0),
    VIEW(1),
    LOCAL(2),
    STAGE(3),
    LOCAL_FLOOR(4),
    RAW(5)
}
