/*
 * Host contract that gives Quest code a diagnostics store, with optional controller and panel
 * lifecycle hooks that default to null or no-op.
 */
package media.obscured.android.quest

import media.obscured.android.data.DiagnosticsStore

interface QuestDiagnosticsOwner {
    val questDiagnostics: DiagnosticsStore
    val activeSpatialController: QuestController? get() = null
    fun onQuestPanelCreated() = Unit
    fun onQuestPanelContentSet() = Unit
    fun onQuestUiStable(mode: String) = Unit
}
