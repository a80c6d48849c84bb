// Stand-in for the headset platform's task containers under Robolectric, not the platform: the
// service that the spatial SDK's activity panels (PanelDisplayBase) ask for by
// getSystemService(TaskContainerManager::class.java), whose containers run the panel's activity.
// Here a container runs it as Robolectric runs any activity, in this process, created and resumed
// on the main looper; the surface it would draw into and its size are not used.
package media.obscured.android.testing

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import horizonos.app.container.TaskContainer
import horizonos.app.container.TaskContainerManager
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

object TaskContainerStandIn {
    private const val SERVICE = "horizonos.task_container"

    /** Every container made, oldest first. */
    val containers = mutableListOf<HostedTaskContainer>()

    private val manager = object : TaskContainerManager() {
        override fun createTaskContainer(
            activity: Activity,
            width: Int,
            height: Int,
            dpi: Int,
            isProtected: Boolean,
            surface: Surface,
            executor: Executor,
            callback: TaskContainerCallback,
        ): TaskContainer = HostedTaskContainer().also { containers += it }

        override fun createTaskContainer(
            activity: Activity,
            width: Int,
            height: Int,
            dpi: Int,
            surface: Surface,
            executor: Executor,
            callback: TaskContainerCallback,
        ): TaskContainer = createTaskContainer(activity, width, height, dpi, false, surface, executor, callback)
    }

    /**
     * Offers the service to every Context of this sandbox, as the platform's system services are
     * offered; [uninstall] before the test ends (Robolectric's reset of the registry knows only its
     * own kinds of service).
     */
    fun install() {
        containers.clear()
        val fetcherType = Class.forName("android.app.SystemServiceRegistry\$ServiceFetcher")
        names()[TaskContainerManager::class.java] = SERVICE
        fetchers()[SERVICE] = Proxy.newProxyInstance(fetcherType.classLoader, arrayOf(fetcherType)) { _, _, _ -> manager }
    }

    fun uninstall() {
        containers.forEach { it.close() }
        names().remove(TaskContainerManager::class.java)
        fetchers().remove(SERVICE)
    }

    private fun names(): MutableMap<Class<*>, String> = registryMap("SYSTEM_SERVICE_NAMES")

    private fun fetchers(): MutableMap<String, Any> = registryMap("SYSTEM_SERVICE_FETCHERS")

    @Suppress("UNCHECKED_CAST")
    private fun <K, V> registryMap(name: String) =
        Class.forName("android.app.SystemServiceRegistry").getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableMap<K, V>
}

/** One container: the activity it was asked to start, run until the container is closed. */
class HostedTaskContainer : TaskContainer() {
    var activity: ActivityController<out Activity>? = null
        private set
    private var started: Intent? = null

    override fun startActivity(intent: Intent) {
        started = intent
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(checkNotNull(intent.component).className) as Class<out Activity>
        Handler(Looper.getMainLooper()).post { activity = Robolectric.buildActivity(type, intent).setup() }
    }

    override fun injectMotionEvent(event: MotionEvent) {
        activity?.get()?.dispatchTouchEvent(event)
    }

    override fun resize(width: Int, height: Int, dpi: Int) = Unit

    override fun setSurface(surface: Surface) = Unit

    override fun close() {
        activity?.pause()?.stop()?.destroy()
        activity = null
    }

    override fun getTopActivity(): ComponentName? = started?.component
}
