/*
 * Turns held thumbstick directions into one seek step per push: -1 or 1 once, then 0 until both
 * directions are released.
 */
package media.obscured.android.quest

class QuestThumbstickSeekGate {
  private var armed = true

  fun update(
    left: Boolean,
    right: Boolean,
  ): Int {
    if (!left && !right) {
      armed = true
      return 0
    }
    if (!armed || left == right) return 0
    armed = false
    return if (left) -1 else 1
  }

  fun reset() {
    armed = true
  }
}
