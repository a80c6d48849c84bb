// Stand-in for the headset platform's horizonos.view.VolumetricWindowToken, not the real one.
// The SDK only names the type (as a nullable return); the platform is absent, so none is made.
package horizonos.view;

public final class VolumetricWindowToken {
  private VolumetricWindowToken() {}
}
