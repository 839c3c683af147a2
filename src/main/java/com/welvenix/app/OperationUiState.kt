package com.welvenix.app

sealed interface OperationUiState {
    data object Idle : OperationUiState
    data class Loading(val message: String) : OperationUiState
    data class Success(val message: String) : OperationUiState
    data class Failed(val message: String) : OperationUiState
}
