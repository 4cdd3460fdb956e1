/*
 * One goal entry: a name, a numeric value and two flags, each nullable and fixed once constructed.
 */
package com.caltabex.hint.user.server.model

class Goal {
    val name: String?
    val value: Float?
    val editable: Boolean?
    val manual: Boolean?

    constructor(name: String?, value: Float?, editable: Boolean?, manual: Boolean?) {
        this.name = name
        this.value = value
        this.editable = editable
        this.manual = manual
    }
}
