/*
 * Holds the new password twice, as confirmPassword and password.
 */
package com.caltabex.hint.reset.server.model

data class UserResetInfo (
  val confirmPassword: String,
  val password: String
)
