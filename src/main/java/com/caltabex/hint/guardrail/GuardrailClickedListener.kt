/*
 * Callbacks for a guardrail's close and subscribe buttons, each receiving the Guardrail concerned.
 */
package com.caltabex.hint.guardrail

interface GuardrailClickedListener {
    fun onCloseButtonClicked(guardrail: Guardrail)
    fun onSubscribeNowButtonClicked(guardrail: Guardrail)
}
