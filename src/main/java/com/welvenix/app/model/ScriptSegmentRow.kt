/*
 * Holds one ordered segment of a script, decoded from snake_case keys, with spoken text and
 * optional scene, angle, props, duration and shot hints.
 */
package com.welvenix.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, scriptId, sequence and shotType lack defaults, so input missing any of them fails
 * decoding; other absent keys become null, empty text or an empty props list.
 */
@Serializable
data class ScriptSegmentRow(
    val id: String,
    @SerialName("script_id") val scriptId: String,
    val sequence: Int,
    val title: String? = null,
    @SerialName("spoken_text") val spokenText: String = "",
    @SerialName("scene_hint") val sceneHint: String? = null,
    @SerialName("angle_hint") val angleHint: String? = null,
    @SerialName("props_hint") val propsHint: List<String> = emptyList(),
    @SerialName("duration_hint_seconds") val durationHintSeconds: Int? = null,
    @SerialName("shot_type") val shotType: String,
    val notes: String? = null,
)
