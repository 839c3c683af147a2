package com.welvenix.app.model

import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────
// 商户行
// ─────────────────────────────────────────────
@Serializable
data class MerchantRow(
    val id: String,
    val name: String,
    val points: Int = 0,
)
