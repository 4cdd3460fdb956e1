/*
 * Basic account details; as a data class, equality compares all five nullable fields.
 */
package com.caltabex.hint.user.server.model

data class UserInfoResult(
    val username: String?,
    val id: String?,
    val name: String?,
    val email: String?,
    val phoneNumber: String?
)
