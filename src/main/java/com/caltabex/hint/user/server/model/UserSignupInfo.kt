package com.caltabex.hint.user.server.model

/**
 * Body of a password sign-up; built positionally, so the order of the fields matters.
 */
data class UserSignupInfo(
    val username: String,
    val password: String,
    val confirmPassword: String,
    val name: String,
    val email: String
)
