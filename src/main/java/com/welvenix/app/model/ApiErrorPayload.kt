/*
 * Optional error fields decode to null when absent; error_description maps to errorDescription.
 */
package com.welvenix.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorPayload(
    val error: String? = null,
    val message: String? = null,
    val msg: String? = null,
    @SerialName("error_description")
    val errorDescription: String? = null
)
