/*
 * Serializable shoot record that maps snake_case JSON keys to camelCase properties;
 * rejection_reason may be absent and then defaults to null.
 */
package com.welvenix.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShootRow(
    val id: String,
    @SerialName("script_id") val scriptId: String,
    val status: String,
    @SerialName("started_at") val startedAt: String,
    @SerialName("rejection_reason") val rejectionReason: String? = null,
)
