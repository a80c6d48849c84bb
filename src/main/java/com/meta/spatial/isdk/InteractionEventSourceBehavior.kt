/*
 * Enumerates five interaction event source behaviors, with no data or logic.
 */
package com.meta.spatial.isdk

enum class InteractionEventSourceBehavior {
  COLLIDER_HOVER_CONTACT_ACTUATE,
  COLLIDER_HOVER_SIGNAL_ACTUATE,
  FAR_FIELD_HOVER_SIGNAL_ACTUATE,
  SIGNAL_HOVER_SIGNAL_ACTUATE,
  IMPLICIT_HOVER_SIGNAL_ACTUATE,
}
