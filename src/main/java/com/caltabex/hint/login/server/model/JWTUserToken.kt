/*
 * Holds one nullable string field, exp, and has no behavior.
 */
package com.caltabex.hint.login.server.model

class JWTUserToken(
    val exp: String?
) {

}
