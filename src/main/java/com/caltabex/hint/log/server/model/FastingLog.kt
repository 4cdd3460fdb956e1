/*
 * Pairs a Long date with a mutable list of meal type strings.
 */
package com.caltabex.hint.log.server.model

class FastingLog (val date: Long, val mealTypes: MutableList<String>)
