/*
 * Parcelable workout entry for a cart in which every field may be null and the video link defaults
 * to null when omitted.
 */
package com.caltabex.hint.log.landing.workouts.server.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class WorkoutsCartItem(
    val id: String?,
    val name: String?,
    val imageURL: String?,
    val distance: Double?,
    val duration: Double?,
    val effort: String?,
    val sets: ArrayList<WorkoutSet>?,
    val type: String?,
    val videoURL: String? = null
) : Parcelable
