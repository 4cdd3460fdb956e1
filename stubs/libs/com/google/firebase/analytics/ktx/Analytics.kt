// Stand-in for com.google.firebase:firebase-analytics-ktx (the `logEvent { param(...) }` builder), which no
// registry serves. It hands the built Bundle to the FirebaseAnalytics stand-in, which logs it.
package com.google.firebase.analytics.ktx

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

inline fun FirebaseAnalytics.logEvent(name: String, block: ParametersBuilder.() -> Unit) {
    val builder = ParametersBuilder()
    builder.block()
    logEvent(name, builder.bundle)
}

class ParametersBuilder {
    val bundle = Bundle()

    fun param(key: String, value: String) {
        bundle.putString(key, value)
    }
}
