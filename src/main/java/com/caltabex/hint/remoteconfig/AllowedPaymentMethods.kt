/*
 * Holds a list of payment method strings, with no extra logic.
 */
package com.caltabex.hint.remoteconfig

class AllowedPaymentMethods(val paymentMethods: List<String>)
