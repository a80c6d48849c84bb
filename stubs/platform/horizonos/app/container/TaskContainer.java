// Stand-in for the headset platform's horizonos.app.container.TaskContainer, not the real one.
// Only the members the SDK calls are declared. The platform is absent here; under Robolectric the
// containers are stubs/robolectric's TaskContainerStandIn, where a start or test installs it.
package horizonos.app.container;

import android.content.ComponentName;
import android.content.Intent;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.Surface;

public abstract class TaskContainer {
  public abstract void startActivity(Intent intent) throws RemoteException;

  public abstract void injectMotionEvent(MotionEvent event) throws RemoteException;

  public abstract void resize(int width, int height, int dpi);

  public abstract void setSurface(Surface surface);

  public abstract void close();

  public abstract ComponentName getTopActivity();
}
