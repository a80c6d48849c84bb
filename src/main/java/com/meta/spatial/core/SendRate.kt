/*
 * Send rates, each with a latency value: 0 for DEFAULT and 50 for LOW.
 */
package com.meta.spatial.core

enum class SendRate(val latency: Int) {
  DEFAULT(0),
  LOW(50),
}
