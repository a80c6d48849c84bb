/*
 * Tracks pending unhover progress through three values: None, Waiting, ReadyToProcess.
 */
package com.meta.spatial.isdk.handles

enum class PendingUnhoverState {
  None,
  Waiting,
  ReadyToProcess,
}
