package com.welvenix.app

internal suspend fun AppViewModel.runAuthAction(action: suspend () -> Unit) {
  // Any thrown error becomes Failed, and a normal return resets the state to Idle.
  runCatching { action() }
      .onSuccess { _authAction.value = AuthActionState.Idle }
      .onFailure { error -> _authAction.value = AuthActionState.Failed(friendlyMessage(error)) }
}
