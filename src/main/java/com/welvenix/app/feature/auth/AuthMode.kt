/*
 * Lists the two authentication modes, sign-in and sign-up, as enum constants.
 */
package com.welvenix.app.feature.auth

enum class AuthMode {
  SignIn,
  SignUp,
}
