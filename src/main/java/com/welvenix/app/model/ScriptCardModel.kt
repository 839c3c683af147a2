package com.welvenix.app.model

// ─────────────────────────────────────────────
// 脚本卡片模型（组合数据）
// ─────────────────────────────────────────────
data class ScriptCardModel(
    val script: ScriptRow,
    val progress: ScriptProgress,
    val rejectionReason: String? = null,
    val latestShootId: String? = null,
)
