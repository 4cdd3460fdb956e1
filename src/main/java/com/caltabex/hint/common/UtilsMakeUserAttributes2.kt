/*
 * Identity String-to-CharSequence function object that returns its input unchanged.
 */
package com.caltabex.hint.common

internal object UtilsMakeUserAttributes2 : (String) -> CharSequence {
    override fun invoke(it: String) = it
}
