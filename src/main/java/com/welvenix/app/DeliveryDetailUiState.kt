/*
 * Delivery detail panel states: closed, or loading, ready with a signed URL, or failed with a
 * message, each keeping its DeliveryRow.
 */
package com.welvenix.app

import com.welvenix.app.model.DeliveryRow

sealed interface DeliveryDetailUiState {
    data object Closed : DeliveryDetailUiState
    data class Loading(val delivery: DeliveryRow) : DeliveryDetailUiState
    data class Ready(val delivery: DeliveryRow, val signedUrl: String) : DeliveryDetailUiState
    data class Failed(val delivery: DeliveryRow, val message: String) : DeliveryDetailUiState
}
