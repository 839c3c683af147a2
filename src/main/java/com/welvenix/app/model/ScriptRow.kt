/*
 * Describes one script record for kotlinx.serialization, mapping three snake_case keys onto
 * camelCase properties.
 */
package com.welvenix.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, title and updatedAt have no defaults, so decoding fails if any of them is missing;
 * updatedAt stays a raw string.
 */
@Serializable
data class ScriptRow(
    val id: String,
    val title: String,
    val brief: String? = null,
    @SerialName("target_business_type") val targetBusinessType: String? = null,
    val tags: List<String> = emptyList(),
    @SerialName("estimated_duration_seconds") val estimatedDurationSeconds: Int? = null,
    @SerialName("updated_at") val updatedAt: String,
)
