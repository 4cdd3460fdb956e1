package com.caltabex.hint.user.ui

private const val MAX_HEIGHT = 200F
private const val MIN_INPUT = 50F
private const val MAX_WEIGHT = 170F
private const val MIN_WEIGHT = 25F
/**
 * Defaults come in pairs, metric in kgs and cms, imperial in lbs and inches.
 */
private const val DEFAULT_WEIGHT_KGS = 50F
private const val DEFAULT_HEIGHT_CMS = 160
private const val DEFAULT_HEIGHT_INCHES = 60F
private const val DEFAULT_WEIGHT_LBS = 120F
private const val EPSILON = 0.0001f
