/*
 * Every field is optional and defaults to null, so callers set only what applies.
 */
package com.caltabex.hint.user.server.model

class UserSiginIn(
    val email: String? = null,
    val phoneNumber: String? = null,
    val attemptId: String? = null,
    val error: Boolean? = null,
    val reason: String? = null,
    val code: String? = null
)
