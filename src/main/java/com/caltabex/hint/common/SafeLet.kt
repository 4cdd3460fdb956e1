/*
 * Null-guard helpers for two, three or four values. Each overload runs its block with non-null
 * types only when none of its arguments is null.
 */
package com.caltabex.hint.common

/**
 * Runs the block only when every value is non-null, and returns its result; otherwise null.
 */
class SafeLet {
    companion object {
        /**
         * A null result can mean that an argument was null or that the block itself returned null.
         * Callers cannot tell these cases apart.
         */
        fun <T1 : Any, T2 : Any, R : Any> safeLet(p1: T1?, p2: T2?, block: (T1, T2) -> R?): R? {
            // The block is never called when any argument is null. This is the same rule the
            // three- and four-value overloads follow.
            return if (p1 != null && p2 != null) block(p1, p2) else null
        }

        fun <T1 : Any, T2 : Any, T3 : Any, R : Any> safeLet(p1: T1?, p2: T2?, p3: T3?, block: (T1, T2, T3) -> R?): R? {
            return if (p1 != null && p2 != null && p3 != null) block(p1, p2, p3) else null
        }

        fun <T1 : Any, T2 : Any, T3 : Any, T4 : Any, R : Any> safeLet(p1: T1?, p2: T2?, p3: T3?, p4: T4?, block: (T1, T2, T3, T4) -> R?): R? {
            return if (p1 != null && p2 != null && p3 != null && p4 != null) block(p1, p2, p3, p4) else null
        }
    }
}
