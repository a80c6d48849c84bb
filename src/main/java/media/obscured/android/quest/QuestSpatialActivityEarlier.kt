/*
 * Hosts the Quest app in scene mode, built around one QuestController that the activity creates
 * lazily and shares with the composed QuestApp. The Compose tree gets the same controller, along
 * with an exit action and a crash context provider that both wrap this activity. The activity's
 * lifecycle drives the controller: onStart begins a session and onStop releases the player, so
 * each return to the foreground starts a fresh session.
 */
package media.obscured.android.quest

import android.graphics.Color
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3
import timber.log.Timber

internal class QuestSpatialActivity : AppComponentActivity() {
    /**
     * Lazy, so the controller is created on first use after the activity is constructed.
     */
    private val controller: QuestController by lazy {
        QuestController(this, QuestSpatialFinishAction(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT))
        Timber.tag("QuestUi").i("quest scene activity created mode=%s", QuestEntryActivity.MODE_SCENE)
        setContent {
            ObscuredTheme {
                QuestApp(
                    controller = controller,
                    questMode = QuestEntryActivity.MODE_SCENE,
                    onExitApp = QuestSpatialFinishAction(this),
                    crashContextProvider = QuestSpatialCrashContextProvider(this),
                )
            }
        }
        window.defaultOpaqueSystemUi()
    }

    /**
     * Reads the controller's UI state when it is called, so the route and mode describe the moment
     * of the report rather than the moment of creation. Calling it also creates the lazy
     * controller if nothing has touched it yet.
     */
    fun crashContext(): QuestCrashContext = QuestCrashContext(
        activity = "QuestSpatialActivity",
        route = controller.uiState.value.route.name,
        questMode = controller.currentQuestMode(),
    )

    override fun onStart() {
        super.onStart()
        controller.beginSession()
    }

    override fun onStop() {
        // The player is released before super.onStop; onStart calls beginSession again on return.
        controller.releasePlayer()
        super.onStop()
    }
}

