// Stand-in for the headset platform's horizonos.app.container.TaskContainerManager (with its
// TaskContainerCallback), not the real one. Only the members the SDK calls are declared. The
// platform is absent here: no Context offers this service, so getSystemService returns null, unless
// a Robolectric start or test installs stubs/robolectric's TaskContainerStandIn.
package horizonos.app.container;

import android.app.Activity;
import android.view.Surface;
import java.util.concurrent.Executor;

public abstract class TaskContainerManager {
  public interface TaskContainerCallback {
    void onAutoReleased(TaskContainer container);
  }

  public abstract TaskContainer createTaskContainer(
      Activity activity,
      int width,
      int height,
      int dpi,
      boolean isProtected,
      Surface surface,
      Executor executor,
      TaskContainerCallback callback);

  public abstract TaskContainer createTaskContainer(
      Activity activity,
      int width,
      int height,
      int dpi,
      Surface surface,
      Executor executor,
      TaskContainerCallback callback);
}
