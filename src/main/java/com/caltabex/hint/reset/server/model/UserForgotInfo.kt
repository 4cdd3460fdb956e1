package com.caltabex.hint.reset.server.model

/**
 * Body of a forgot-password request: the account the reset link is for.
 */
data class UserForgotInfo(
    val userId: String
)
