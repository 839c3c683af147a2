/*
 * Workspace load states: Idle, Ready with a snapshot, and Loading or Failed, which may keep the
 * previous snapshot, null by default.
 */
package com.welvenix.app

import com.welvenix.app.model.WorkspaceSnapshot

sealed interface WorkspaceUiState {
    data object Idle : WorkspaceUiState
    data class Loading(val previous: WorkspaceSnapshot? = null) : WorkspaceUiState
    data class Ready(val snapshot: WorkspaceSnapshot) : WorkspaceUiState
    data class Failed(val message: String, val previous: WorkspaceSnapshot? = null) : WorkspaceUiState
}
