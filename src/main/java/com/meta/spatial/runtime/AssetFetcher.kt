/*
 * Contract for fetching the asset at a URI into a local file, reporting the outcome through
 * callbacks.
 */
package com.meta.spatial.runtime

import android.net.Uri
import java.io.File

public interface AssetFetcher {
  public fun fetchAsset(
      url: Uri,
      outFile: File,
      onSuccess: () -> Unit,
      onError: (Exception?) -> Unit
  )
}
