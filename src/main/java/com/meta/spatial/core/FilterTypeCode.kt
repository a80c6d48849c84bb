/*
 * Holds integer type codes for filter functions; IS_LOCAL is the only one.
 */
package com.meta.spatial.core

object FilterTypeCode {
  // functions
  const val IS_LOCAL = 100
}
