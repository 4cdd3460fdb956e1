package com.caltabex.hint.common

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Hands out one shared Gson, built on first access from a default builder. gsonBuilder returns a
 * fresh builder on every access.
 */
object GsonProvider {

    private var cachedGson: Gson? = null

    val gson: Gson
        get() {
            if (cachedGson == null) {
                cachedGson = gsonBuilder.create()
            }
            return cachedGson!!
        }

    val gsonBuilder: GsonBuilder
        get() = GsonBuilder()

}
