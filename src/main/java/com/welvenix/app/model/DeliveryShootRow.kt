package com.welvenix.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────
// 交付拍摄行（带嵌套脚本）
// ─────────────────────────────────────────────
@Serializable
data class DeliveryShootRow(
    val id: String,
    @SerialName("script_id") val scriptId: String,
    @SerialName("published_at") val publishedAt: String? = null,
    val script: DeliveryScriptRow? = null,
)
