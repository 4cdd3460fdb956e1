/*
 * Three states a token fetch can report: ready, refreshing, unavailable.
 */
package com.caltabex.hint.login.server.model

enum class TokenFetchStatus {
    TOKEN_READY,
    TOKEN_BEING_REFRESHED,
    TOKEN_UNAVAILABLE,
}
