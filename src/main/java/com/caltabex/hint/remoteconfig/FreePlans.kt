/*
 * Holds a nullable list of plan id strings; null is allowed.
 */
package com.caltabex.hint.remoteconfig

class FreePlans(val freePlanIds: List<String>?)
