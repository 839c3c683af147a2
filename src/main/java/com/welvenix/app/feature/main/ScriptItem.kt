/*
 * Composable renderer that fetches the script at the given index and shows it as a ScriptCard; a
 * tap passes that model to onOpenScript.
 */
package com.welvenix.app.feature.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.welvenix.app.model.ScriptCardModel

class ScriptItem(
    private val items: List<ScriptCardModel>,
    private val onOpenScript: (ScriptCardModel) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val script = items[index]
        ScriptCard(model = script, onClick = { onOpenScript(script) })
    }
}
