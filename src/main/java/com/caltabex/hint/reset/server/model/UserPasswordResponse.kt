/*
 * Server reply for password calls; a null or empty error counts as success.
 */
package com.caltabex.hint.reset.server.model

data class UserPasswordResponse (
  val error: String?,
  val reason: String?
)
