/*
 * Bundles a script card, its full text and its segment rows into one immutable value.
 */
package com.welvenix.app.model

data class ScriptDetailData(
    val card: ScriptCardModel,
    val fullScriptText: String,
    val segments: List<ScriptSegmentRow>,
)
