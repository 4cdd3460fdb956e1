/*
 * Holds the old password and the new password twice; callers pass the same value for both.
 */
package com.caltabex.hint.reset.server.model

data class LoggedInUserResetInfo (
  val oldPassword: String,
  val confirmPassword: String,
  val password: String
)
