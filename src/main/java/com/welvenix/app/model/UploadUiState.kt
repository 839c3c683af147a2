/*
 * Represents upload UI state as exactly one case: idle, in progress with counts and progress,
 * failed, or completed.
 */
package com.welvenix.app.model

sealed interface UploadUiState {
    data object Idle : UploadUiState

    data class Uploading(
        val label: String,
        val current: Int,
        val total: Int,
        val progress: Float,
    ) : UploadUiState

    data class Failed(val message: String) : UploadUiState

    data class Completed(val message: String) : UploadUiState
}
