/*
 * Extension helpers that title-case text using the default locale.
 */
package com.caltabex.hint.common

import java.util.Locale

/**
 * Splits on single spaces, so repeated inner spaces survive: " hELLO  wORLD" becomes "Hello
 * World" after the final trim.
 */
fun String.capitalizeWords(): String = split(" ").joinToString(" ") {
    it.lowercase(Locale.getDefault())
        .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
}.trim()

fun String.capitalizeFirst(): String {
    return trim().replaceFirstChar {
        if (it.isLowerCase()) it.titlecase(
            Locale.getDefault()
        )
        else it.toString()
    }
}
