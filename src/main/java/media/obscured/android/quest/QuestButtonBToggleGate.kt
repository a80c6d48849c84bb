package media.obscured.android.quest

/**
 * Android can observe one Button B action as both an Activity key release and a
 * SceneView panel click; this gate lets only one of them toggle.
 */
class QuestButtonBToggleGate {
    private var scenePressAt = Long.MIN_VALUE
    private var keyDownAt = Long.MIN_VALUE
    private var lastToggleAt = Long.MIN_VALUE

    fun scenePress(at: Long): Boolean {
        scenePressAt = at
        if (recentToggle(at)) return false
        lastToggleAt = at
        return true
    }

    fun keyRelease(downAt: Long, upAt: Long): Boolean {
        if (downAt == keyDownAt) return false
        keyDownAt = downAt
        // A scene press from 100 ms before key-down to 100 ms after key-up means the panel click
        // already handled this press.
        if (scenePressAt in (downAt - 100L)..(upAt + 100L)) return false
        if (recentToggle(upAt)) return false
        lastToggleAt = upAt
        return true
    }

    /**
     * The debounce window is 180 ms. After a toggle at 1000, 1179 is rejected and 1180 toggles. A
     * time before the last toggle never counts as recent.
     */
    private fun recentToggle(at: Long): Boolean = lastToggleAt != Long.MIN_VALUE && at >= lastToggleAt && at - lastToggleAt < 180L
}
