/*
 * Serializable user record; a missing email becomes null and a missing user_metadata becomes an
 * empty JSON object.
 */
package com.welvenix.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AuthUser(
    val id: String,
    val email: String? = null,
    @SerialName("user_metadata") val userMetadata: JsonObject = JsonObject(emptyMap()),
)
