/*
 * Reads the API base URL from a system property on each access, returning an empty string when the
 * property is unset.
 */
package com.caltabex.hint.retrofit

object Api {
    val API_BASE_URL: String
        get() = System.getProperty("hint.api.base.url", "")
}
