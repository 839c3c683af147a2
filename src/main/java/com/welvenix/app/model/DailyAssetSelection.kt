/*
 * A chosen file plus its upload status label and progress, starting at zero.
 */
package com.welvenix.app.model

data class DailyAssetSelection(
    val uri: String,
    val displayName: String,
    val mimeType: String,
    val status: String = "待上传",
    val progress: Float = 0f,
)
