/*
 * Callable that forwards a folder path to the view model's openFolder.
 */
package media.obscured.android.ui

internal class OpenFolder(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(path: String) = viewModel.openFolder(path)
}
