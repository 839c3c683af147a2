package com.welvenix.app.model

// ─────────────────────────────────────────────
// 本地录制文件
// ─────────────────────────────────────────────
data class LocalTake(
    val segmentId: String,
    val takeNumber: Int,
    val filePath: String,
    val durationSeconds: Double,
)
