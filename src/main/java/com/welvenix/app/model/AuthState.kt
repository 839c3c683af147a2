/*
 * The three sign-in states; only SignedIn carries the user's profile.
 */
package com.welvenix.app.model

sealed interface AuthState {
    data object Restoring : AuthState
    data object SignedOut : AuthState
    data class SignedIn(val profile: UserProfile) : AuthState
}
