/*
 * Holds a user's id, phone number and display name as read-only values.
 */
package com.welvenix.app.model

data class UserProfile (
    val id: String,
    val phone: String,
    val displayName: String,
)
