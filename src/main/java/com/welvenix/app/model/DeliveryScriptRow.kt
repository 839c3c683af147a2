/*
 * Describes one delivery script record that kotlinx.serialization reads from JSON with snake_case
 * keys.
 */
package com.welvenix.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and title are required; missing keys fall back to null or an empty topic list.
 */
@Serializable
data class DeliveryScriptRow(
    val id: String,
    val title: String,
    val brief: String? = null,
    @SerialName("publish_title") val publishTitle: String? = null,
    @SerialName("publish_topics") val publishTopics: List<String> = emptyList(),
    @SerialName("first_comment_suggestion") val firstCommentSuggestion: String? = null,
)
