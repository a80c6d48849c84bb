package com.meta.spatial.toolkit

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.XmlResourceParser
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.meta.spatial.core.Entity
import com.meta.spatial.core.PerformanceLevel
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SpatialSDKInternalTestingAPI
import com.meta.spatial.runtime.VrActivity
import com.meta.spatial.toolkit.inflate.LoaderContext
import com.meta.spatial.toolkit.inflate.RootLoader
import java.lang.ref.WeakReference
import java.util.regex.Pattern
import org.xmlpull.v1.XmlPullParser

/**
 * Base application entry point for Meta Spatial Scenes.
 *
 * This activity serves as a no-XML entry point into a Meta Spatial Scene and provides a number of
 * helper methods for managing features, panels and other top level resources.
 *
 * Apps can feel free to use their own activity in conjunction with this, propagating onCreate,
 * onStart etc down to this activity if they need more control over their application lifecycle.
 *
 * Unless your application has a complex lifecycle we recommend you use this class directly and
 * register any features / resources / panels you need so they can be managed for you.
 */
open class AppSystemActivity : VrActivity(), AppSystemCommon {
  /**
   * Filled only by registerTestingIntentReceivers; onDestroy unregisters every entry, so an empty
   * list means nothing is unregistered.
   */
  var registeredReceivers: List<BroadcastReceiver> = emptyList()

  /**
   * Keyed by registrationId. Registering the same id again replaces the earlier entry here and in
   * PanelCreationSystem's creator map.
   */
  val panelRegistrations = HashMap<Int, PanelRegistration>()

  open fun registerPanels(): List<PanelRegistration> {
    return emptyList()
  }

  /**
   * Function to register panel creation methods. The PanelCreator lambda is invoked when the
   * matching PanelRegistration id is used.
   */
  fun registerPanel(panelRegistration: PanelRegistration) {
    // The creator is built right away from the current scene and spatialContext, so this can only
    // run once super.onCreate has set up the system manager and scene.
    panelRegistrations[panelRegistration.registrationId] = panelRegistration
    systemManager
        .findSystem(PanelCreationSystem::class)
        .panelCreator
        .put(
            panelRegistration.registrationId,
            panelRegistration.panelCreator(scene, spatialContext),
        )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Set current activity for certain global operations
    SpatialActivityManager.currentActivity = WeakReference(this)

    // Panel registrations are done before the rest of the setup.
    for (panelRegistration in registerPanels()) {
      // Runs after super.onCreate, because registerPanel needs systemManager, scene and
      // spatialContext.
      registerPanel(panelRegistration)
    }
    dataModel.registerLinkedEntityAttribute(TransformParent.entityId)

    window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

    // Secure layers can be turned on through the application meta-data.
    val component = ComponentName(this, javaClass.name)
    // The lookup uses the runtime subclass name, so the concrete activity class must be declared
    // in the manifest.
    val activityInfo = this.packageManager.getActivityInfo(component, PackageManager.GET_META_DATA)
    // Meta-data is read from the application entry, not the activity entry, so the flag belongs
    // under the application element.
    val metaData = activityInfo.applicationInfo.metaData
    // When the key is absent, scene.secureLayers keeps whatever value the scene already has.
    if (metaData != null && metaData.containsKey(SECURE_LAYERS)) {
      scene.setSecureLayers(metaData.getBoolean(SECURE_LAYERS))
    }

    // Avoid going into low power modes and affecting performance.
    spatial.setPerformanceLevel(PerformanceLevel.SUSTAINED_HIGH)

    // The field map is built only when INFO logging is enabled for this category.
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "onCreate completed",
          mapOf(
              "activity" to javaClass.simpleName,
              "panelCount" to registerPanels().size,
              "performanceLevel" to "SUSTAINED_HIGH",
              "secureLayers" to (metaData?.getBoolean(SECURE_LAYERS) ?: false),
          ),
      )
    }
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
    val model = spatial.dataModel ?: return
    val parser: XmlResourceParser = resources.getLayout(id)
    var eventType = parser.eventType
    // Events before the first start tag are skipped. That first tag must be Root, or the method
    // throws. After Root, RootLoader consumes the rest and the method returns, so later events are
    // never read here.
    while (eventType != XmlPullParser.END_DOCUMENT) {
      val tagName = parser.name
      if (eventType == XmlPullParser.START_TAG) {
        if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
          SpatialLogger.log(
              SpatialLogger.Level.DEBUG,
              logger.category,
              logger.scopeName,
              "Parsing XML scene element",
              mapOf("tagName" to tagName, "resourceId" to id),
          )
        }
        if (tagName == "Root") {
          RootLoader().parse(LoaderContext(), model, parser)
          parser.close()
          return
        } else {
          parser.close()
          throw RuntimeException("Expecting Root tag in XML but found $tagName instead.")
        }
      }
      eventType = parser.next()
    }
    parser.close()
  }

  private fun registerTestingReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    } else {
      registerReceiver(receiver, filter)
    }
  }

  private fun unregisterReceivers() {
    for (receiver in registeredReceivers) {
      unregisterReceiver(receiver)
    }
  }

  override fun onSpatialShutdown() {
    super.onSpatialShutdown()
  }

  /**
   * Receivers are unregistered before super.onDestroy tears down the context they were registered
   * with.
   */
  override fun onDestroy() {
    unregisterReceivers()
    super.onDestroy()
  }

  override fun onSceneReady() {
    super.onSceneReady()
  }

  override fun onSceneTick() {
    // Each scene tick runs all registered systems once.
    systemManager.execute()
  }

  /**
   * Applications can call this to register some key broadcast receivers to automate testing of some
   * core features.
   */
  @SpatialSDKInternalTestingAPI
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
            // Each broadcast creates a new entity with a pressed-down click state. Repeated
            // broadcasts add more entities.
            Entity.create(listOf(PanelClickState(ClickState.PRESS_DOWN)))
          }
        }
    val i3 = IntentFilter("com.meta.spatial.apps.experiments.SET_UP_PANEL_TESTING")
    registerTestingReceiver(r3, i3)
    // Tracked so onDestroy can unregister them. Calling this method twice registers and tracks a
    // second set.
    registeredReceivers += r1
    registeredReceivers += r2
    registeredReceivers += r3
  }

  companion object {
    private const val TAG: String = "AppSystemActivity"
    private val matColorPattern: Pattern = Pattern.compile("matcolor:([\\d]+)")
    private const val SECURE_LAYERS = "com.meta.spatial.SECURE_LAYERS"
    private val logger =
        SpatialLogger.scoped(SpatialLogger.Category.LIFECYCLE, "AppSystemActivity")
  }

  /**
   * Resolved through findFeature on every access, not cached.
   */
  val glXFManager: GLXFManager
    get() = findFeature(ToolkitFeature::class).getGlXFManager()
}
