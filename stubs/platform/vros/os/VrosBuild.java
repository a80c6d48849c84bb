// Stand-in for the headset platform's vros.os.VrosBuild, not the real one. Only getSdkVersion()
// is called. The platform is absent here, so there is no platform SDK version: it returns 0.
package vros.os;

public final class VrosBuild {
  private VrosBuild() {}

  public static int getSdkVersion() {
    return 0;
  }
}
