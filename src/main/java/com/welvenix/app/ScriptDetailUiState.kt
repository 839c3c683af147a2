/*
 * Script detail panel states: loading and failed keep the ScriptCardModel that was opened, while
 * ready holds only the loaded ScriptDetailData.
 */
package com.welvenix.app

import com.welvenix.app.model.ScriptCardModel
import com.welvenix.app.model.ScriptDetailData

sealed interface ScriptDetailUiState {
    data object Closed : ScriptDetailUiState
    data class Loading(val card: ScriptCardModel) : ScriptDetailUiState
    data class Ready(val data: ScriptDetailData) : ScriptDetailUiState
    data class Failed(val card: ScriptCardModel, val message: String) : ScriptDetailUiState
}
