/*
 * Downloads an asset over HTTP with OkHttp and saves the whole response body to a local file. The
 * call is enqueued, so fetchAsset returns at once, and exactly one of onSuccess or onError runs
 * later on a background thread.
 */
package com.meta.spatial.okhttp3

import android.net.Uri
import com.meta.spatial.runtime.AssetFetcher
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class OkHttpAssetFetcher : AssetFetcher {
  val client = OkHttpClient()

  override fun fetchAsset(
      url: Uri,
      outFile: File,
      onSuccess: () -> Unit,
      onError: (Exception?) -> Unit,
  ) {
    val request = Request.Builder().url(url.toString()).build()
    client
        .newCall(request)
        .enqueue(
            object : Callback {
              override fun onFailure(call: Call, e: IOException) {
                onError(e)
              }

              override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                  try {
                    val content = response.body?.bytes()
                    // A missing body makes the non-null assertion throw, and the catch turns that
                    // into an onError call instead of a crash.
                    outFile.outputStream().use { it.write(content!!) }
                  } catch (e: Exception) {
                    response.close()
                    onError(e)
                    return
                  }
                  onSuccess()
                } else {
                  response.close()
                  // Any status outside 200 to 299 is reported with its code and the URL.
                  onError(
                      RuntimeException(
                          "Non-successful HTTP response (${response.code}) for: $url"
                      )
                  )
                }
              }
            }
        )
  }
}
