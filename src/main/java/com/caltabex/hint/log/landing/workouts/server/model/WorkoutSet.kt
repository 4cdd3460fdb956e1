/*
 * Models one set of a workout with optional repetitions, weight, duration and rest, and lets it
 * travel through an Android Parcel. writeToParcel and createFromParcel must stay in step. Each
 * field is sent as an Int presence flag, followed by its value only when present, in the order
 * repetitions, weight, duration, rest. buildDefaultWorkoutSets makes a new list of three sets
 * whose values come from buildDefaultWorkoutSet, chosen by workout type and effort. The fields are
 * var, so callers can edit a set after it is built.
 */
package com.caltabex.hint.log.landing.workouts.server.model

import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList
import java.util.Locale

/**
 * This is not a data class, so two sets with equal values are still compared by identity.
 */
class WorkoutSet(
    var repetitions: Int?,
    var weightInKgs: Double?,
    var durationInSecs: Int?,
    var restInSecs: Int?
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WorkoutSet> = object : Parcelable.Creator<WorkoutSet> {
            // Reads each field in the order writeToParcel wrote it. For example, the ints 1, 12,
            // 0, 1, 30, 1, 60 give 12 repetitions, no weight, a 30 s duration and 60 s rest. Any
            // nonzero flag counts as present.
            override fun createFromParcel(parcel: Parcel): WorkoutSet {
                // The value is read only when the flag says it was written. Reading it anyway
                // would shift the parcel position for every later field.
                val isRepetitionsNotNull = parcel.readInt()
                val repetitions = if (isRepetitionsNotNull != 0) parcel.readInt() else null

                val isWeightInKgsNotNull = parcel.readInt()
                val weightInKgs =
                    if (isWeightInKgsNotNull != 0) parcel.readDouble() else null

                val isDurationInSecsNotNull = parcel.readInt()
                val durationInSecs =
                    if (isDurationInSecsNotNull != 0) parcel.readInt() else null

                val isRestInSecsNotNull = parcel.readInt()
                val restInSecs =
                    if (isRestInSecsNotNull != 0) parcel.readInt() else null

                return WorkoutSet(
                    repetitions = repetitions,
                    weightInKgs = weightInKgs,
                    durationInSecs = durationInSecs,
                    restInSecs = restInSecs
                )
            }

            override fun newArray(size: Int): Array<WorkoutSet?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Calls the builder three times, so the list holds three separate instances with equal
         * values, and editing one leaves the others unchanged. For example,
         * WORKOUT_WEIGHT_TRAINING with "Moderate" gives three sets of 12 reps at 15.0 kg with 60 s
         * rest.
         */
        fun buildDefaultWorkoutSets(
            workoutType: WorkoutType,
            effort: String?
        ): ArrayList<WorkoutSet> {
            val workoutSets = ArrayList<WorkoutSet>()

            workoutSets.add(buildDefaultWorkoutSet(workoutType, effort))
            workoutSets.add(buildDefaultWorkoutSet(workoutType, effort))
            workoutSets.add(buildDefaultWorkoutSet(workoutType, effort))

            return workoutSets
        }

        private fun buildDefaultWorkoutSet(
            workoutType: WorkoutType,
            effort: String?
        ): WorkoutSet {
            // Lowercasing with Locale.ROOT makes the match ignore case and device locale, so
            // "VIGOROUS" matches "vigorous". A null effort stays null and falls to each else
            // branch.
            val normalisedEffort = effort?.toLowerCase(Locale.ROOT)

            // Every default set gets 60 s of rest, whatever the type or effort.
            val restInSecs = 60

            // Types without their own branch (aerobic, anaerobic, general) always get 15 reps at
            // 10.0 kg, whatever the effort.
            return when (workoutType) {
                // Body-weight sets carry only repetitions: 15, 12 or 10 for light, moderate or
                // vigorous. An unknown or null effort gets the light count.
                WorkoutType.WORKOUT_BODY_WEIGHT -> when (normalisedEffort) {
                    "light" -> WorkoutSet(
                        repetitions = 15,
                        weightInKgs = null,
                        durationInSecs = null,
                        restInSecs = restInSecs
                    )

                    "moderate" -> WorkoutSet(
                        repetitions = 12,
                        weightInKgs = null,
                        durationInSecs = null,
                        restInSecs = restInSecs
                    )

                    "vigorous" -> WorkoutSet(
                        repetitions = 10,
                        weightInKgs = null,
                        durationInSecs = null,
                        restInSecs = restInSecs
                    )

                    else -> WorkoutSet(
                        repetitions = 15,
                        weightInKgs = null,
                        durationInSecs = null,
                        restInSecs = restInSecs
                    )
                }

                // Reps fall as the weight rises: 15 × 10.0 kg, 12 × 15.0 kg and 10 × 20.0 kg. An
                // unrecognised effort matches light.
                WorkoutType.WORKOUT_WEIGHT_TRAINING -> {
                    when (normalisedEffort) {
                        "light" -> WorkoutSet(
                            repetitions = 15,
                            weightInKgs = 10.0,
                            durationInSecs = null,
                            restInSecs = restInSecs
                        )

                        "moderate" -> WorkoutSet(
                            repetitions = 12,
                            weightInKgs = 15.0,
                            durationInSecs = null,
                            restInSecs = restInSecs
                        )

                        "vigorous" -> WorkoutSet(
                            repetitions = 10,
                            weightInKgs = 20.0,
                            durationInSecs = null,
                            restInSecs = restInSecs
                        )

                        else -> WorkoutSet(
                            repetitions = 15,
                            weightInKgs = 10.0,
                            durationInSecs = null,
                            restInSecs = restInSecs
                        )
                    }
                }

                // Isometric sets are timed holds of 30, 45 or 60 s with no reps or weight. An
                // unrecognised effort gives 30 s.
                WorkoutType.WORKOUT_ISOMETRIC -> {
                    when (normalisedEffort) {
                        "light" -> WorkoutSet(
                            repetitions = null,
                            weightInKgs = null,
                            durationInSecs = 30,
                            restInSecs = restInSecs
                        )

                        "moderate" -> WorkoutSet(
                            repetitions = null,
                            weightInKgs = null,
                            durationInSecs = 45,
                            restInSecs = restInSecs
                        )

                        "vigorous" -> WorkoutSet(
                            repetitions = null,
                            weightInKgs = null,
                            durationInSecs = 60,
                            restInSecs = restInSecs
                        )

                        else -> WorkoutSet(
                            repetitions = null,
                            weightInKgs = null,
                            durationInSecs = 30,
                            restInSecs = restInSecs
                        )
                    }
                }

                else -> WorkoutSet(
                    repetitions = 15,
                    weightInKgs = 10.0,
                    durationInSecs = null,
                    restInSecs = restInSecs
                )
            }
        }
    }

    /**
     * Returns 0 because the parcel content holds no file descriptors.
     */
    override fun describeContents(): Int = 0

    // Each nullable field is written as a presence flag (0 or 1) followed by its value.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // let returns the Unit from writeInt, which is non-null, so the run branch runs only when
        // the field is null.
        repetitions?.let {
            dest.writeInt(1)
            dest.writeInt(it)
        } ?: run {
            dest.writeInt(0)
        }

        weightInKgs?.let {
            dest.writeInt(1)
            // Written as a double to match the readDouble in createFromParcel.
            dest.writeDouble(it)
        } ?: run {
            dest.writeInt(0)
        }

        durationInSecs?.let {
            dest.writeInt(1)
            dest.writeInt(it)
        } ?: run {
            dest.writeInt(0)
        }

        // Rest goes last. A new field must be added at the same position here and in
        // createFromParcel.
        restInSecs?.let {
            dest.writeInt(1)
            dest.writeInt(it)
        } ?: run {
            dest.writeInt(0)
        }
    }
}
