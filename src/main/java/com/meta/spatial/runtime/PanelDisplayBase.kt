/*
 * Hosts a panel's content on a surface in one of two ways: when a view factory is given, it
 * creates a virtual display over the panel surface and shows the factory's view in a Presentation
 * on that display; otherwise it launches the given intent inside a platform task container that
 * draws to the same surface. dispatchEvent copies each motion event and injects it on a
 * single-thread executor, either into the container or into the virtual display through reflected
 * InputManager methods, and falls back to direct view dispatch. resize swaps in a new surface and
 * size, resizes or recreates the display, and reports content readiness once. destroy dismisses,
 * closes and releases what init created.
 */
package com.meta.spatial.runtime

import android.app.Activity
import android.app.Presentation
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.RemoteException
import android.view.Display
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import horizonos.app.container.TaskContainer
import horizonos.app.container.TaskContainerManager
import horizonos.view.VolumetricWindowToken
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import vros.os.VrosBuild

/**
 * getView selects the path taken by init, and intent is read only when getView is null. ctx is
 * unwrapped one level to reach an Activity for the container. onAutoReleased runs when the
 * platform releases the current container on its own.
 */
@OptIn(SpatialSDKExperimentalAPI::class)
open class PanelDisplayBase(
    protected val ctx: Context,
    var panelSurface: PanelSurface,
    var surfaceDPI: Int,
    protected val getView: ((Context) -> View)? = null,
    protected val intent: Intent? = null,
    protected val themeResourceId: Int = 0,
    protected val onAutoReleased: (() -> Unit)? = null,
    initializeInfra: Boolean = true,
) {
  /**
   * Starts from the panel surface and is changed only by resize; the container, the virtual
   * display and the resize-ready frame check all read the current value.
   */
  var widthInPx: Int = panelSurface.widthInPx
    protected set

  var heightInPx: Int = panelSurface.heightInPx
    protected set

  /**
   * Read from the current panelSurface on every access, so after resize swaps panelSurface it
   * yields the new surface; requireNotNull throws IllegalArgumentException when the surface is
   * null.
   */
  protected val surface: Surface
    get() = requireNotNull(panelSurface.surface) { "PanelSurface.surface must not be null" }

  /**
   * init sets at most one of these two, and whichever is set picks the input and resize path.
   */
  protected var taskContainer: TaskContainer? = null
  protected var virtualDisplay: VirtualDisplay? = null
  var rootView: View? = null
    protected set

  /**
   * Filled by initInputInjection; a failed lookup leaves the later handles null, which makes
   * dispatchEvent skip virtual display injection.
   */
  protected var instanceInputManagerObject: Any? = null
  protected var injectInputEventMethod: Method? = null
  protected var setDisplayIdMethod: Method? = null
  var presentation: Presentation? = null
    protected set

  /**
   * mExecutor receives container callbacks. inputExecutor runs injections one at a time in
   * submission order, and latestInputFuture keeps only the newest submission for resolveInput.
   */
  protected val mExecutor: Executor = Executors.newSingleThreadExecutor()
  private val inputExecutor: ExecutorService = Executors.newSingleThreadExecutor()
  private var latestInputFuture: Future<*>? = null
  /**
   * Set only on the virtual display path; while it reports accepting text, dispatchEvent drops
   * events.
   */
  protected var imm: InputMethodManager? = null

  /**
   * Input injection is looked up first so it is ready before either display path starts.
   */
  init {
    if (initializeInfra) {
      initInputInjection()
      if (getView != null) {
        initVirtualDisplay()
        imm = ctx.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
      } else {
        initActivityDisplay()
      }
    }
  }

  /**
   * Launches a clone of the intent so the caller's intent keeps its flags; requireNotNull throws
   * when no intent was given. With no container, nothing is started and taskContainer stays null.
   */
  protected open fun initActivityDisplay() {
    val intent: Intent = requireNotNull(intent)
    val modifiedIntent: Intent = intent.clone() as Intent
    modifiedIntent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
    )
    try {
      // tryGetTaskContainer casts this base context to Activity, so ctx must be an Activity or
      // wrap one directly.
      val unwrappedContext: Context? = (ctx as? ContextWrapper)?.baseContext
      val baseContext: Context = unwrappedContext ?: ctx
      val container = tryGetTaskContainer(ctx, baseContext)
      if (container != null) {
        taskContainer = container
        container.startActivity(modifiedIntent)
      }
    } catch (e: RemoteException) {
      logger.infoWithContext { Pair(
          "Unable to start the activity",
          mapOf("exception" to e.toString()),
      ) }
    }
  }

  /**
   * Returns null when the manager is missing or when platform classes or methods are absent at
   * runtime, so the panel ends up without a container rather than throwing out of init.
   */
  private fun tryGetTaskContainer(ctx: Context, baseContext: Context?): TaskContainer? =
      try {
        val manager: TaskContainerManager? =
            ctx.getSystemService(TaskContainerManager::class.java)
        val container: TaskContainer? =
            if (manager != null) {
              // At SDK version 76 or above the overload that also takes panelSurface.isProtected
              // is used; below it, the overload without that argument.
              if (VrosBuild.getSdkVersion() >= 76) {
                manager.createTaskContainer(
                    baseContext as Activity,
                    widthInPx,
                    heightInPx,
                    surfaceDPI,
                    panelSurface.isProtected,
                    surface,
                    mExecutor,
                    object : TaskContainerManager.TaskContainerCallback {
                      @DoNotStrip
                      override fun onAutoReleased(container: TaskContainer) {
                        // Releases of any container other than the one currently held are ignored,
                        // for example after destroy has cleared the field, so onAutoReleased fires
                        // only for the live container.
                        if (container == this@PanelDisplayBase.taskContainer) {
                          logger.debug { "TaskContainer auto-released" }
                          this@PanelDisplayBase.taskContainer = null
                          onAutoReleased?.invoke()
                        }
                      }
                    },
                )
              } else {
                manager.createTaskContainer(
                    baseContext as Activity,
                    widthInPx,
                    heightInPx,
                    surfaceDPI,
                    surface,
                    mExecutor,
                    object : TaskContainerManager.TaskContainerCallback {
                      @DoNotStrip
                      override fun onAutoReleased(container: TaskContainer) {
                        // Same guard as the newer overload above.
                        if (container == this@PanelDisplayBase.taskContainer) {
                          logger.debug { "TaskContainer auto-released" }
                          this@PanelDisplayBase.taskContainer = null
                          onAutoReleased?.invoke()
                        }
                      }
                    },
                )
              }
            } else {
              logger.error { "Unable to get TaskContainerManager" }
              null
            }
        container
      } catch (e: ClassNotFoundException) {
        logger.errorWithContext { Pair(
            "ClassNotFoundException",
            mapOf("exception" to e.toString()),
        ) }
        null
      } catch (e: NoClassDefFoundError) {
        logger.errorWithContext { Pair(
            "NoClassDefFoundError",
            mapOf("exception" to e.toString()),
        ) }
        null
      } catch (e: NoSuchMethodError) {
        logger.errorWithContext { Pair(
            "NoSuchMethodError",
            mapOf("exception" to e.toString()),
        ) }
        null
      }

  /**
   * Called from init and from recreateVirtualDisplay; it overwrites virtualDisplay, rootView and
   * presentation, so the caller must release the old ones. The Presentation uses a context bound
   * to the new display, so the view is built against that display's metrics and the given theme.
   */
  protected fun initVirtualDisplay() {
    val manager = ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    virtualDisplay =
        manager.createVirtualDisplay("vr", widthInPx, heightInPx, surfaceDPI, surface, 11)
    val display: Display = requireNotNull(virtualDisplay).display
    val newPresentation =
        object : Presentation(ctx.createDisplayContext(display), display, themeResourceId) {
          override fun onStart() {
            logger.debug { "Presentation::onStart" }
            super.onStart()
          }

          override fun onAttachedToWindow() {
            logger.debug { "Presentation::onAttachedToWindow" }
            super.onAttachedToWindow()
          }

          // Key code 125 is swallowed here instead of reaching the presentation.
          override fun dispatchKeyEvent(keyEvent: KeyEvent): Boolean =
              if (125 == keyEvent.keyCode) true else super.dispatchKeyEvent(keyEvent)
        }
    // getView runs again on every call, so a recreated display gets a fresh view tree.
    rootView = requireNotNull(getView)(newPresentation.context)
    newPresentation.setContentView(
        requireNotNull(rootView),
        ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ),
    )
    // The window is sized only after show; the relayout is posted so it runs after the window's
    // first layout pass.
    newPresentation.show()
    val dialogWindow = newPresentation.window
    if (dialogWindow != null) {
      dialogWindow.setLayout(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT,
      )
      dialogWindow.decorView.post { relayoutRootView() }
    } else {
      // Without a window, the reflow is posted on the root view instead.
      rootView?.post { relayoutRootView() }
    }
    // Assigned last, so recreateVirtualDisplay still holds the old presentation until the new one
    // is showing.
    presentation = newPresentation
  }

  /**
   * Each reflective lookup depends on the previous one, so a logged failure leaves every later
   * handle null.
   */
  protected fun initInputInjection() {
    try {
      val inputManagerClass = Class.forName("android.hardware.input.InputManager")
      val getInstance = inputManagerClass.getDeclaredMethod("getInstance")
      getInstance.isAccessible = true
      // getInstance is static, so the object passed to invoke is ignored.
      instanceInputManagerObject =
          getInstance.invoke(inputManagerClass)
      injectInputEventMethod =
          requireNotNull(instanceInputManagerObject)
              .javaClass
              .getDeclaredMethod(
                  "injectInputEvent",
                  InputEvent::class.java,
                  Int::class.javaPrimitiveType,
              )
      requireNotNull(injectInputEventMethod).isAccessible = true
      setDisplayIdMethod =
          MotionEvent::class.java.getDeclaredMethod("setDisplayId", Int::class.javaPrimitiveType)
    } catch (e: ClassNotFoundException) {
      logger.errorWithContext { Pair(
          "ClassNotFoundException",
          mapOf("exception" to e.toString()),
      ) }
    } catch (e: NoSuchMethodException) {
      logger.errorWithContext { Pair(
          "NoSuchMethodException",
          mapOf("exception" to e.toString()),
      ) }
    } catch (e: IllegalAccessException) {
      logger.errorWithContext { Pair(
          "IllegalAccessException",
          mapOf("exception" to e.toString()),
      ) }
    } catch (e: InvocationTargetException) {
      logger.errorWithContext { Pair(
          "InvocationTargetException",
          mapOf("exception" to e.toString()),
      ) }
    }
  }

  /**
   * Blocks until the newest injection finishes; because inputExecutor runs tasks in order, all
   * earlier ones have finished too. The reference is cleared first so each future is waited on
   * once, and any exception, including interruption, is only logged.
   */
  fun resolveInput() {
    try {
      val future = latestInputFuture
      latestInputFuture = null
      future?.get()
    } catch (e: Exception) {
      logger.errorWithContext { Pair(
          "Error resolving pending input",
          mapOf("exception" to e.toString()),
      ) }
    }
  }

  /**
   * All panel input is dropped while the software keyboard accepts text.
   */
  open fun dispatchEvent(motionEvent: MotionEvent, isGenericEvent: Boolean) {
    val currentImm = imm
    if (currentImm?.isAcceptingText == true) {
      logger.info { "Software Keyboard was shown" }
      return
    }

    // Fields are copied to locals so a queued task keeps the values seen at submission even if
    // resize or destroy changes the fields.
    val currentTaskContainer = taskContainer
    val currentVirtualDisplay = virtualDisplay
    val currentSetDisplayIdMethod = setDisplayIdMethod
    val currentInjectInputEventMethod = injectInputEventMethod
    val currentInputManager = instanceInputManagerObject

    if (currentTaskContainer != null) {
      // The event is copied because the caller may reuse or recycle the original after this
      // returns; the task recycles its copy in finally.
      val event = MotionEvent.obtain(motionEvent)
      latestInputFuture =
          inputExecutor.submit {
              try {
                currentTaskContainer.injectMotionEvent(event)
              } catch (e: RemoteException) {
                logger.errorWithContext { Pair(
                    "Failed to inject an input event",
                    mapOf("exception" to e.toString()),
                ) }
              } catch (e: IllegalStateException) {
                logger.errorWithContext { Pair(
                    "Tried to inject input event on released task container",
                    mapOf("exception" to e.toString()),
                ) }
              } finally {
                event.recycle()
              }
          }
    } else if (
        currentVirtualDisplay != null &&
            currentSetDisplayIdMethod != null &&
            currentInjectInputEventMethod != null
    ) {
      // The copy is retargeted to the virtual display's id before injection, so the system routes
      // it to that display.
      val event = MotionEvent.obtain(motionEvent)
      latestInputFuture =
          inputExecutor.submit {
              try {
                currentSetDisplayIdMethod.invoke(event, currentVirtualDisplay.display.displayId)
                currentInjectInputEventMethod.invoke(
                    currentInputManager,
                    event,
                    0,
                )
              } catch (e: IllegalAccessException) {
                logger.errorWithContext { Pair(
                    "IllegalAccessException",
                    mapOf("exception" to e.toString()),
                ) }
              } catch (e: IllegalArgumentException) {
                logger.errorWithContext { Pair(
                    "IllegalArgumentException",
                    mapOf("exception" to e.toString()),
                ) }
              } catch (e: InvocationTargetException) {
                logger.errorWithContext { Pair(
                    "InvocationTargetException",
                    mapOf("exception" to e.toString()),
                ) }
              } finally {
                event.recycle()
              }
          }
    } else if (rootView != null) {
      if (isGenericEvent) {
        rootView?.dispatchGenericMotionEvent(motionEvent)
      } else {
        rootView?.dispatchTouchEvent(motionEvent)
      }
    }
  }

  /**
   * Fields are updated first so that surface, initVirtualDisplay and the frame check all see the
   * new values. contentReady lets onResizedContentReady fire at most once across every branch
   * below.
   */
  @SpatialSDKExperimentalAPI
  open fun resize(
      newPanelSurface: PanelSurface,
      newWidthInPx: Int,
      newHeightInPx: Int,
      dpi: Int,
      onResizedContentReady: (() -> Unit)? = null,
      resizeReadinessHandler: PanelResizeReadinessHandler? = null,
  ) {
    widthInPx = newWidthInPx
    heightInPx = newHeightInPx
    surfaceDPI = dpi
    panelSurface = newPanelSurface
    var contentReadyInvoked = false

    fun contentReady() {
      if (!contentReadyInvoked) {
        contentReadyInvoked = true
        onResizedContentReady?.invoke()
      }
    }

    var handled = false

    // The container path reports ready immediately without waiting for a frame; a failure leaves
    // handled false.
    taskContainer?.let { container ->
      try {
        container.resize(newWidthInPx, newHeightInPx, dpi)
        container.setSurface(surface)
        contentReady()
        handled = true
      } catch (e: Exception) {
        logger.errorWithContext { Pair(
            "Failed to resize TaskContainer",
            mapOf("exception" to e.toString()),
        ) }
      }
    }

    // handled is set before the attempt. On failure the display is rebuilt at the new size, since
    // initVirtualDisplay reads the updated fields, and readiness is reported immediately.
    virtualDisplay?.let { localVirtualDisplay ->
      handled = true
      if (
          !resizeVirtualDisplay(
              localVirtualDisplay,
              newWidthInPx,
              newHeightInPx,
              dpi,
              { contentReady() },
              resizeReadinessHandler,
          )
      ) {
        recreateVirtualDisplay()
        contentReady()
      }
    }

    // Reached when there is no container and no display, or when the container resize failed and
    // there is no display; the callback still fires so callers are not left waiting.
    if (!handled) {
      logger.warn { "PanelDisplay.resize() called but no TaskContainer or VirtualDisplay exists" }
      contentReady()
    }
  }

  /**
   * The surface is detached during the resize and the new one attached afterwards. Any exception
   * returns false so resize falls back to recreation.
   */
  private fun resizeVirtualDisplay(
      localVirtualDisplay: VirtualDisplay,
      newWidthInPx: Int,
      newHeightInPx: Int,
      dpi: Int,
      onResizedContentReady: () -> Unit,
      resizeReadinessHandler: PanelResizeReadinessHandler?,
  ): Boolean {
    return try {
      localVirtualDisplay.setSurface(null)
      localVirtualDisplay.resize(newWidthInPx, newHeightInPx, dpi)
      localVirtualDisplay.setSurface(surface)
      relayoutRootView(onResizedContentReady, resizeReadinessHandler)
      true
    } catch (e: Exception) {
      logger.errorWithContext { Pair(
          "Failed to resize VirtualDisplay",
          mapOf("exception" to e.toString()),
      ) }
      false
    }
  }

  /**
   * Readiness rule: with a handler and a root view the handler decides; with no handler the code
   * waits for a frame drawn at the new size; with a handler but no root view it reports at once.
   * The layout code below forces MATCH_PARENT on the view and window so both reflow at the new
   * size; init calls this with no arguments only for that reflow.
   */
  private fun relayoutRootView(
      onResizedContentReady: (() -> Unit)? = null,
      resizeReadinessHandler: PanelResizeReadinessHandler? = null,
  ) {
    onResizedContentReady?.let {
      val contentReadyCurrentRootView = rootView
      if (resizeReadinessHandler != null && contentReadyCurrentRootView != null) {
        resizeReadinessHandler.awaitReady(contentReadyCurrentRootView) {
          onResizedContentReady()
        }
      } else if (resizeReadinessHandler == null) {
        scheduleAfterResizedContentReady(contentReadyCurrentRootView, onResizedContentReady)
      } else {
        onResizedContentReady()
      }
    }

    rootView?.let { currentRootView ->
      val lp = currentRootView.layoutParams ?: ViewGroup.LayoutParams(0, 0)
      lp.width = ViewGroup.LayoutParams.MATCH_PARENT
      lp.height = ViewGroup.LayoutParams.MATCH_PARENT
      currentRootView.layoutParams = lp
      currentRootView.requestLayout()
      currentRootView.invalidate()
    }

    presentation?.window?.let { window ->
      window.setLayout(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT,
      )
      window.decorView.requestLayout()
      window.decorView.invalidate()
    }
  }

  /**
   * Resolves once: when the view has drawn and committed a frame at widthInPx × heightInPx, when
   * it detaches, or after the backstop. It resolves at once for a null or detached view or a dead
   * observer. Example: after a resize to 800×600, pre-draw passes at 1024×768 or with a layout
   * pending keep waiting; the first pass at 800×600 with no pending layout arms the commit
   * callback.
   */
  private fun scheduleAfterResizedContentReady(view: View?, onReady: () -> Unit) {
    if (view == null || !view.isAttachedToWindow || !view.viewTreeObserver.isAlive) {
      onReady()
      return
    }

    // Three sources can call resolve, so this flag makes every call after the first a no-op.
    var resolved = false
    var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
    var attachListener: View.OnAttachStateChangeListener? = null

    fun cleanup() {
      val viewTreeObserver = view.viewTreeObserver
      // Listener removal is skipped on a dead observer, because ViewTreeObserver throws
      // IllegalStateException when used after it dies.
      if (viewTreeObserver.isAlive) {
        preDrawListener?.let(viewTreeObserver::removeOnPreDrawListener)
      }
      attachListener?.let(view::removeOnAttachStateChangeListener)
    }

    fun resolve() {
      if (resolved) {
        return
      }
      resolved = true
      cleanup()
      onReady()
    }

    val newAttachListener =
        object : View.OnAttachStateChangeListener {
          override fun onViewAttachedToWindow(v: View) = Unit

          override fun onViewDetachedFromWindow(v: View) {
            resolve()
          }
        }
    attachListener = newAttachListener
    view.addOnAttachStateChangeListener(newAttachListener)

    val newPreDrawListener =
        ViewTreeObserver.OnPreDrawListener {
          if (!resolved && view.width == widthInPx && view.height == heightInPx && !view.isLayoutRequested) {
            val viewTreeObserver = view.viewTreeObserver
            if (viewTreeObserver.isAlive) {
              preDrawListener?.let(viewTreeObserver::removeOnPreDrawListener)
            }
            // Cleared so cleanup does not remove it a second time; the pre-draw check is not armed
            // again after a matching frame.
            preDrawListener = null
            view.viewTreeObserver.registerFrameCommitCallback {
              // Posted so onReady runs on the view's thread after the commit callback returns.
              view.post { resolve() }
            }
          }
          // Always true, so the frame is never cancelled.
          true
        }
    preDrawListener = newPreDrawListener
    view.viewTreeObserver.addOnPreDrawListener(newPreDrawListener)
    // Backstop so the callback still fires if no matching frame is committed.
    view.postDelayed({ resolve() }, RESIZE_READY_BACKSTOP_MS)
  }

  /**
   * The new display and presentation are created before the old ones are dismissed and released,
   * so the fields already point at the replacements.
   */
  private fun recreateVirtualDisplay() {
    val oldVirtualDisplay = virtualDisplay
    val oldPresentation = presentation
    initVirtualDisplay()
    if (oldPresentation?.isShowing == true) {
      oldPresentation.dismiss()
    }
    oldVirtualDisplay?.release()
  }

  /**
   * Clears references after dismissing, closing and releasing, so the auto-release callback
   * ignores a later release of this container. shutdown stops new injections, but already queued
   * ones still run.
   */
  open fun destroy() {
    if (presentation?.isShowing == true) {
      presentation?.dismiss()
    }
    presentation = null
    taskContainer?.close()
    taskContainer = null
    virtualDisplay?.release()
    virtualDisplay = null
    rootView = null
    inputExecutor.shutdown()
  }

  /**
   * Null on the virtual display path, and also after destroy or auto-release.
   */
  open fun getComponentName(): ComponentName? = taskContainer?.topActivity

  /**
   * Always null here; subclasses may override it.
   */
  open fun getVolumetricWindowToken(): VolumetricWindowToken? = null

  companion object {
    internal val logger: SpatialLogger.ScopedLogger =
        SpatialLogger.scoped(SpatialLogger.Category.PANEL, "PanelDisplay")
    /**
     * Upper bound in milliseconds before scheduleAfterResizedContentReady resolves without a
     * matching frame.
     */
    private const val RESIZE_READY_BACKSTOP_MS = 500L
  }
}
