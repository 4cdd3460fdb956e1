/*
 * Holds a nullable list of strings giving a section display order.
 */
package com.caltabex.hint.remoteconfig

class CustomStoreSectionsDisplayOrder(val sectionsDisplayOrder: List<String>?)
