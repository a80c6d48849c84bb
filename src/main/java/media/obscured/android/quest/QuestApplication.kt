/*
 * Sets up diagnostics and startup and crash evidence when the process starts, then records startup
 * events. onCreate creates the diagnostics store before both evidence objects, because the crash
 * handler and the startup records write to it. The panel callbacks and onQuestUiStable add marks
 * to the startup evidence. The evidence fields are lateinit, so these callbacks must not run
 * before onCreate.
 */
package media.obscured.android.quest

import android.app.Application
import java.util.concurrent.atomic.AtomicBoolean
import media.obscured.android.data.DiagnosticsStore

class QuestApplication : Application(), QuestDiagnosticsOwner {
    override lateinit var questDiagnostics: DiagnosticsStore
        private set

    /**
     * Flips once, so completion and the UiStable event happen at most once even if stability is
     * reported repeatedly.
     */
    private val stable = AtomicBoolean(false)
    internal lateinit var startupEvidence: QuestStartupEvidence
        private set
    internal lateinit var crashEvidence: QuestCrashEvidence
        private set

    /**
     * Volatile because the crash handler may read it on whichever thread crashed; when it is null
     * the handler uses the fixed version and commit.
     */
    @Volatile internal var crashContextProvider: (() -> QuestCrashContext)? = null
    @Volatile override var activeSpatialController: QuestController? = null

    override fun onQuestPanelCreated() { startupEvidence.mark("control_panel_create_started") }

    override fun onQuestPanelContentSet() { startupEvidence.mark("control_panel_content_set") }

    override fun onCreate() {
        super.onCreate()
        questDiagnostics = DiagnosticsStore()
        startupEvidence = QuestStartupEvidence(this)
        crashEvidence = QuestCrashEvidence(this)
        // Any exception from begin is discarded so that startup continues without crash evidence.
        runCatching { crashEvidence.begin() }
        // Installed before startupEvidence.begin, so exceptions from the later startup steps still
        // reach crashEvidence.
        startupEvidence.installCrashHandler { error ->
            crashEvidence.captureManagedException(
                error,
                crashContextProvider?.invoke()
                    ?: QuestCrashContext("0.38.1-poc42a", "73206d4cec1f0db3e9012338de3407599b6a818a"),
                questDiagnostics.events.value,
            )
        }
        // begin returns the previous run's failure or null; a thrown error is recorded only by its
        // class name.
        runCatching {
            startupEvidence.begin(
                "0.38.1-poc42a",
                "73206d4cec1f0db3e9012338de3407599b6a818a",
            )
        }.onFailure { error ->
            questDiagnostics.record(
                "QuestStartup",
                "EvidenceInitialisationFailed",
                mapOf("errorCategory" to error::class.java.simpleName),
            )
        }.onSuccess { previousFailure ->
            previousFailure?.let { failure ->
                questDiagnostics.record(
                    "QuestStartup",
                    "PreviousRunFailed",
                    mapOf(
                        "stage" to failure.stage,
                        "errorCategory" to failure.errorCategory,
                        "clientVersion" to failure.clientVersion,
                        "buildCommit" to failure.buildCommit,
                    ),
                )
            }
        }
        questDiagnostics.record(
            "QuestStartup",
            "ApplicationCreated",
            mapOf(
                "clientVersion" to "0.38.1-poc42a",
                "buildCommit" to "73206d4cec1f0db3e9012338de3407599b6a818a",
            ),
        )
        // A non-blank export means evidence from a previous run can be copied.
        if (crashEvidence.previousExport().isNotBlank()) {
            questDiagnostics.record(
                "QuestStartup",
                "PreviousRunEvidenceAvailable",
                mapOf(
                    "exportPath" to "Headset diagnostics > Copy",
                    "captureLimit" to "bounded_recent_events",
                ),
            )
        }
    }

    override fun onQuestUiStable(mode: String) {
        // Only the first caller passes, whatever mode later callers report.
        if (stable.compareAndSet(false, true)) {
            runCatching { startupEvidence.complete() }
            questDiagnostics.record("QuestStartup", "UiStable", mapOf("mode" to mode))
        }
    }
}
