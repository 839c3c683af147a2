/*
 * One support-card tip, an emoji and text, each empty when absent from input.
 */
package com.welvenix.app.model

import kotlinx.serialization.Serializable

@Serializable
data class SupportTip(
    val emoji: String = "",
    val text: String = "",
)
