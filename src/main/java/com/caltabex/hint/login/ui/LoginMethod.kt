/*
 * Lists the three ways a user can sign in.
 */
package com.caltabex.hint.login.ui

enum class LoginMethod {
    PhoneNumber,
    Email,
    Social,
}
