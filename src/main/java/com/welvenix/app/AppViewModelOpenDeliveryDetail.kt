/*
 * Signs a download for a delivery's output file and publishes either Ready with the signed info or
 * Failed into the delivery detail state.
 */
package com.welvenix.app

import com.welvenix.app.model.DeliveryRow
import java.util.concurrent.CancellationException

internal suspend fun AppViewModel.loadDeliveryDetail(delivery: DeliveryRow, forceRefresh: Boolean) {
  val outputPath = delivery.outputStoragePath
  // A missing or blank path fails right away, without any network call.
  if (outputPath.isNullOrBlank()) {
    _deliveryDetail.value = DeliveryDetailUiState.Failed(delivery, "成片路径缺失")
    return
  }
  try {
    val info = container.ossSignClient.signDownload(outputPath, forceRefresh)
    _deliveryDetail.value = DeliveryDetailUiState.Ready(delivery, info)
  } catch (cancellation: CancellationException) {
    throw cancellation
  } catch (error: Throwable) {
    _deliveryDetail.value = DeliveryDetailUiState.Failed(delivery, friendlyMessage(error))
  }
}
