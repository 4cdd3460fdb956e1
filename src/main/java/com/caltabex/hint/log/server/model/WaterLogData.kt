package com.caltabex.hint.log.server.model

/**
 * Represents user's water intake for specific date of logging.
 */
class WaterLogData(val loggedDate: Long, val water: ArrayList<WaterLogDataItem>) {
    /**
     * These are const vals, so callers get the string inlined at compile time; changing a value
     * needs those callers rebuilt.
     */
    companion object {

        /**
         * Type of water being measured by the user
         */
        const val TYPE_GLASSES = "Glass"
        const val TYPE_BOTTLES = "Bottles"
        const val TYPE_OTHER = "Other"


        /**
         * Possible measurement units being measured by the user
         */
        const val SERVING_UNIT_LITER = "Liter"
        const val SERVING_UNIT_GALLON = "Gallon"

    }
}
