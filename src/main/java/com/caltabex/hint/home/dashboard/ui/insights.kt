/*
 * Declares an empty class with no members or behaviour.
 */
package com.caltabex.hint.home.dashboard.ui

class insights
