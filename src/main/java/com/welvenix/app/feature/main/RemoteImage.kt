/*
 * Downloads an image from a URL on the IO dispatcher, decodes it to a Bitmap and draws it once it
 * is ready, then reports failure or success to the caller's lambdas. The bitmap state and the load
 * are both keyed on the url, so a new url clears the old image and starts a fresh request.
 */
package com.welvenix.app.feature.main

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A single client is shared by every RemoteImage, so requests reuse its connection pool.
 */
private val imageClient = OkHttpClient()

/**
 * Loads [url] with a plain GET and shows it once decoded. A null url, a failed request or a body
 * that does not decode calls [onFailure]; a decoded image is also handed to [onBitmapLoaded].
 */
@Composable
fun RemoteImage(
    url: String?,
    modifier: Modifier,
    contentScale: ContentScale,
    onFailure: () -> Unit = {},
    onBitmapLoaded: (Bitmap) -> Unit = {},
) {
    var bitmap by remember(url) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(url) {
        val loaded = url?.let {
            withContext(Dispatchers.IO) {
                // runCatching turns a bad URL or a network error into null, the same result as a
                // non-2xx response or a body that BitmapFactory cannot decode.
                runCatching {
                    // use closes the response in every case once the body has been read.
                    imageClient.newCall(Request.Builder().url(it).build()).execute().use { response ->
                        if (response.isSuccessful) BitmapFactory.decodeStream(response.body.byteStream()) else null
                    }
                }.getOrNull()
            }
        }
        if (loaded == null) {
            onFailure()
        } else {
            bitmap = loaded
            onBitmapLoaded(loaded)
        }
    }
    // The Box is laid out with the given modifier even while it is empty, so an image that is
    // still loading or has failed leaves a blank area.
    Box(modifier, contentAlignment = Alignment.Center) {
        bitmap?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = contentScale) }
    }
}
