package com.welvenix.app

sealed interface AuthActionState {
    data object Idle : AuthActionState
    data object Loading : AuthActionState
    data class Failed(val message: String) : AuthActionState
}
