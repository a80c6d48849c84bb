/*
 * Adapts viewModel.closeImage into a no-argument () -> Unit callback.
 */
package media.obscured.android.ui

internal class ObscuredMediaAppCloseImage(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeImage()
    }
}
