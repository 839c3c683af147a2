/*
 * Holds one notification row decoded from JSON: id, type, title and createdAt are required, and
 * the remaining fields default to null when absent.
 */
package com.welvenix.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppNotificationRow(
    val id: String,
    val type: String,
    val title: String,
    val body: String? = null,
    val link: String? = null,
    @SerialName("read_at") val readAt: String? = null,
    @SerialName("created_at") val createdAt: String,
)
