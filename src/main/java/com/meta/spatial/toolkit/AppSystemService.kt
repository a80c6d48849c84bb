package com.meta.spatial.toolkit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.XmlResourceParser
import android.os.Build
import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialSDKInternalTestingAPI
import com.meta.spatial.runtime.VrService
import com.meta.spatial.toolkit.inflate.LoaderContext
import com.meta.spatial.toolkit.inflate.RootLoader
import java.util.regex.Pattern
import org.xmlpull.v1.XmlPullParser

/**
 * Base application entry point for Meta Spatial Scenes.
 *
 * This service serves as a no-XML entry point into a Meta Spatial Scene and provides a number of
 * helper methods for managing features, panels and other top level resources.
 *
 * Apps can feel free to use their own service in conjunction with this, propagating appropriate
 * lifecycle methods down to this service.
 *
 * Unless your application has a complex lifecycle we recommend you use this class directly and
 * register any features / resources / panels you need so they can be managed for you.
 */
open class AppSystemService : VrService(), AppSystemCommon, SpatialViewModelOwner {
  var registeredReceivers: List<BroadcastReceiver> = emptyList()

  val panelRegistrations = HashMap<Int, PanelRegistration>()

  /**
   * Every view model is closed and the set cleared in onDestroy.
   */
  override val viewModels: MutableSet<SpatialViewModel> = mutableSetOf()
  open fun registerPanels(): List<PanelRegistration> = emptyList()

  /**
   * Function to register panel creation methods. The PanelCreator lambda is invoked when the
   * matching PanelRegistration id is used.
   */
  fun registerPanel(panelRegistration: PanelRegistration) {
    // Same id replaces the earlier registration, both here and in the creator map. The creator is
    // built immediately from scene and spatialContext.
    panelRegistrations[panelRegistration.registrationId] = panelRegistration
    systemManager
        .findSystem(PanelCreationSystem::class)
        .panelCreator[panelRegistration.registrationId] =
        panelRegistration.panelCreator(scene, spatialContext)
  }

  override fun onCreate() {
    super.onCreate()

    // Place to register panels
    for (panelRegistration in registerPanels()) {
      // Runs after super.onCreate, because registerPanel needs systemManager, scene and
      // spatialContext.
      registerPanel(panelRegistration)
    }
    dataModel.registerLinkedEntityAttribute(TransformParent.entityId)

    Log.d(TAG, "onCreate")
  }

  override fun registerSystemFeatures(): List<SpatialFeature> {
    // glXFManager looks up ToolkitFeature, so an override of this list must still include it.
    return listOf(ToolkitFeature(GLXFManager(this), spatial, systemManager, this))
  }

  /**
   * Use glXFManager.inflateGLXF() to inflate GLXF scenes instead. Inflates the layout XML and
   * creates corresponding entities.
   *
   * @param id the xml file ID, usually specified in R.xml.id_name
   */
  @Deprecated("Use glXFManager.inflateGLXF() to inflate GLXF scene instead")
  protected fun inflateIntoDataModel(id: Int) {
    // With no data model, this returns quietly and inflates nothing.
    val model = dataModel ?: return
    val parser: XmlResourceParser = resources.getLayout(id)
    try {
      var eventType = parser.eventType
      // The first start tag must be Root, or the method throws. Once Root is found, RootLoader
      // consumes the remainder and the loop ends by returning.
      while (eventType != XmlPullParser.END_DOCUMENT) {
        val tagName = parser.name
        if (eventType == XmlPullParser.START_TAG) {
          Log.d(TAG, tagName)
          if (tagName == "Root") {
            RootLoader().parse(LoaderContext(), model, parser)
            return
          } else {
            throw RuntimeException("Expecting Root tag in XML but found $tagName instead.")
          }
        }
        eventType = parser.next()
      }
    } finally {
      parser.close()
    }
  }

  private fun unregisterReceivers() {
    for (receiver in registeredReceivers) {
      unregisterReceiver(receiver)
    }
  }

  override fun onDestroy() {
    // Order: receivers first, then view models closed and the set cleared so none is closed twice,
    // then super.onDestroy.
    unregisterReceivers()
    viewModels.forEach { it.close() }
    viewModels.clear()
    super.onDestroy()
  }

  override fun onSceneReady() {
    super.onSceneReady()
  }

  override fun onSceneTick() {
    systemManager.execute()
  }

  /**
   * Applications can call this to register some key broadcast receivers to automate testing of some
   * core features.
   */
  @SpatialSDKInternalTestingAPI
  private fun registerTestingReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    } else {
      registerReceiver(receiver, filter)
    }
  }

  protected fun registerTestingIntentReceivers() {
    val r1 =
        object : BroadcastReceiver() {
          override fun onReceive(context: Context?, intent: Intent?) {
            // Missing extras default to 0, so an intent without them neither moves nor rotates the
            // view.
            val rotateAngle = intent!!.getFloatExtra("rotate_angle", 0.0f)
            val moveDelta = intent.getFloatExtra("move_delta", 0.0f)
            scene.updateViewOrigin(moveDelta, rotateAngle)
          }
        }
    val i1 = IntentFilter("com.meta.spatial.apps.experiments.UPDATE_VIEW_ORIGIN")
    registerTestingReceiver(r1, i1)

    val r2 =
        object : BroadcastReceiver() {
          override fun onReceive(context: Context?, intent: Intent?) {
            val viewX = intent!!.getFloatExtra("x", 0.0f)
            val viewY = intent.getFloatExtra("y", 0.0f)
            val viewZ = intent.getFloatExtra("z", 0.0f)
            scene.setViewOrigin(viewX, viewY, viewZ)
          }
        }
    val i2 = IntentFilter("com.meta.spatial.apps.experiments.SET_VIEW_ORIGIN")
    registerTestingReceiver(r2, i2)

    val r3 =
        object : BroadcastReceiver() {
          override fun onReceive(context: Context?, intent: Intent?) {
            // Each broadcast creates a new pressed-down click entity.
            Entity.create(listOf(PanelClickState(ClickState.PRESS_DOWN)))
          }
        }
    val i3 = IntentFilter("com.meta.spatial.apps.experiments.SET_UP_PANEL_TESTING")
    registerTestingReceiver(r3, i3)
    // Tracked so onDestroy can unregister them. A second call registers another set.
    registeredReceivers += r1
    registeredReceivers += r2
    registeredReceivers += r3
  }

  companion object {
    private const val TAG: String = "AppSystemService"
    private val matColorPattern: Pattern = Pattern.compile("matcolor:([\\d]+)")
  }

  /**
   * Resolved through findFeature on every access, not cached.
   */
  val glXFManager: GLXFManager
    get() = findFeature(ToolkitFeature::class).getGlXFManager()
}
