/*
 * Imports each picked URI to a local file, uploads the files one by one in list order, and reports
 * progress, completion or failure through the daily asset state.
 */
package com.welvenix.app

import android.net.Uri
import com.welvenix.app.model.UploadUiState
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun AppViewModel.uploadDailyAssetFiles(
    uris: List<Uri>,
    merchantId: String?,
    note: String,
) {
  // The first error stops the remaining files, but files already uploaded stay uploaded. An empty
  // list goes straight to Completed with a count of zero.
  runCatching {
        uris.forEachIndexed { index, uri ->
          val selected = container.mediaWorkflowRepository.importUri(uri)
          try {
            // The same URI keeps its request id across calls, so a retry reuses it.
            val requestId = dailyAssetIds.getOrPut(uri.toString()) { UUID.randomUUID().toString() }
            container.mediaWorkflowRepository.uploadDailyAsset(
                selected = selected,
                requestId = requestId,
                merchantId = merchantId,
                description = note,
            ) { progress ->
              _dailyAssetState.value =
                  UploadUiState.Uploading(selected.displayName, index + 1, uris.size, progress)
            }
          } finally {
            // Deletes the local copy whether the upload succeeded or threw. If importUri fails,
            // nothing was copied, so nothing is deleted.
            selected.file.delete()
          }
        }
      }
      .onSuccess { _dailyAssetState.value = UploadUiState.Completed("${uris.size} 个素材已上传") }
      // A cancelled upload ends as cancelled, not with a failure message.
      .onFailure { error -> if (error is CancellationException) throw error }
      .onFailure { error -> _dailyAssetState.value = UploadUiState.Failed(friendlyMessage(error)) }
}
