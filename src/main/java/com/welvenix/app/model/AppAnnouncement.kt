/*
 * Describes an announcement record decoded with kotlinx.serialization, mapping snake_case JSON
 * keys onto camelCase properties. Every field except id has a default, so a payload that leaves a
 * key out still decodes.
 */
package com.welvenix.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppAnnouncement(
    val id: String,
    val title: String = "",
    val body: String = "",
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("target_app") val targetApp: String? = null,
    @SerialName("action_title") val actionTitle: String? = null,
    @SerialName("action_url") val actionUrl: String? = null,
    @SerialName("is_active") val isActive: Boolean = false,
    val priority: Int = 0,
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("ends_at") val endsAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
) {
    /** 完整图片 URL（相对路径自动补全主域名） */
    val resolvedImageUrl: String?
        get() = imageUrl?.takeIf { it.isNotBlank() }?.let {
            // A leading slash marks a host-relative path, which gets the fixed host prefixed. A
            // null or blank imageUrl yields null, and any other value passes through unchanged.
            if (it.startsWith("/")) "https://support-host.example$it" else it
        }
}
