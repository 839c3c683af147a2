/*
 * Decodes one delivery record from snake_case JSON keys into a data class with an optional output
 * path, duration and nested shoot, plus a derived identity string.
 */
package com.welvenix.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeliveryRow(
    val id: String,
    @SerialName("shoot_id") val shootId: String,
    @SerialName("output_storage_path") val outputStoragePath: String? = null,
    @SerialName("duration_seconds") val durationSeconds: Double? = null,
    val state: String,
    @SerialName("created_at") val createdAt: String,
    val shoot: DeliveryShootRow? = null,
) {
    /**
     * Joins id and output path with a colon, using an empty path when it is null, so id "a"
     * without a path gives "a:".
     */
    val detailIdentity: String
        get() = id + ":" + (outputStoragePath ?: "")
}
