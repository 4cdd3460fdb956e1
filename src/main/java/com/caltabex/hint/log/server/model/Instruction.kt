/*
 * One recipe step with a nullable title and description.
 */
package com.caltabex.hint.log.server.model

class Instruction(
    val title: String?,
    val description: String?
)
