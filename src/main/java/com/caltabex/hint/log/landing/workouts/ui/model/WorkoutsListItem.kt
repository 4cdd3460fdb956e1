/*
 * WorkoutsListItem holds one workout row for display, built from either a server Workout or a
 * WorkoutsCartItem through the two build() overloads, which turn a missing name, id, image URL or
 * type into "" and write a type-dependent summary into description. The diff methods let a list
 * adapter match rows by id and then compare what is shown. The class is also Parcelable:
 * writeToParcel and Creator.createFromParcel must keep the same field order, and each nullable
 * number and the sets list is preceded by an int flag, 0 for null or 1 for present.
 */
package com.caltabex.hint.log.landing.workouts.ui.model

import android.os.Parcel
import android.os.Parcelable
import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.ui.plans.day.model.IPlanDayItem
import com.caltabex.hint.log.landing.workouts.server.model.Workout
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutSet
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutsCartItem
import com.caltabex.hint.log.landing.workouts.ui.adapter.WorkoutsAdapter
import java.util.Locale

class WorkoutsListItem(
    val workoutName:String,
    val workoutId:String,
    val imageUrl:String,
    val description:String?,
    val type:String?,
    val logId:Int?,
    val videoURL:String? = null,
    val duration:Double? = null,
    val effort:String? = null,
    val distance: Double? = null,
    val sets: ArrayList<WorkoutSet>? = null
):WorkoutsAdapter.IWorkoutItem,IPlanDayItem, Parcelable{

    /**
     * Rows are matched by workoutId alone, and a non-WorkoutsListItem argument gives
     * false. build() turns a missing id into "", so all items without an id match each other.
     */
    override fun areItemsSame(other: IDiffCompare) =
        (other as? WorkoutsListItem)?.workoutId == workoutId

    /**
     * This cast throws if other is a different type. Only call this after areItemsSame
     * returned true. Duration, distance, effort and sets are not compared here. Changes to them
     * show up only through description.
     */
    override fun areContentsSame(other: IDiffCompare): Boolean  =
        (other as WorkoutsListItem).run {
            // Inside run, the bare names refer to other, so the this@WorkoutsListItem label is
            // what makes each line compare the two objects rather than other with itself.
            this@WorkoutsListItem.workoutName == workoutName &&
                    this@WorkoutsListItem.description == description &&
                    this@WorkoutsListItem.imageUrl == imageUrl &&
                    this@WorkoutsListItem.type == type
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(workoutName)
        parcel.writeString(workoutId)
        parcel.writeString(imageUrl)
        parcel.writeString(description)
        parcel.writeString(type)
        // logId goes out as flag 0, or as flag 1 followed by the value. createFromParcel reads the
        // flag before it decides whether to read a value, so adding or moving a field here needs
        // the same change there.
        if(logId == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(logId)
        }
        // writeString accepts null itself, so videoURL and effort need no flag.
        parcel.writeString(videoURL)
        if(duration == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeDouble(duration)
        }
        parcel.writeString(effort)
        if(distance == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeDouble(distance)
        }
        // The list is written as a flag, then the count, then each WorkoutSet through its own
        // writeToParcel. The reader uses WorkoutSet.CREATOR in the same order.
        if(sets == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(sets.size)
            sets.forEach {
                it.writeToParcel(parcel,flags)
            }
        }


    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<WorkoutsListItem> {
        override fun createFromParcel(parcel: Parcel): WorkoutsListItem {
            // Kotlin evaluates arguments left to right, so these reads follow the write order. The
            // first three use !! and throw on null, which matches their non-null constructor
            // types.
            return WorkoutsListItem(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                if(parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                if(parcel.readInt() == 0) null else parcel.readDouble(),
                parcel.readString(),
                if(parcel.readInt() == 0) null else parcel.readDouble(),
                if(parcel.readInt() == 0) null else arrayListOf<WorkoutSet>().apply {
                    // The count is only read when the flag was 1, so an empty list (flag 1, size
                    // 0) comes back as an empty list, not as null.
                    val size = parcel.readInt()
                    for (i in 0 until size){
                        add(WorkoutSet.CREATOR.createFromParcel(parcel))
                    }
                }
            )
        }

        override fun newArray(size: Int): Array<WorkoutsListItem?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WorkoutsListItem> = Creator()

        fun build(workout: Workout) = WorkoutsListItem(
            workoutName =  workout.name ?: "",
            workoutId = workout.id ?: "",
            imageUrl = workout.imageURL ?: "",
            description = buildDescription(workout),
            type = workout.type ?: "",
            logId = workout.logId,
            videoURL = workout.videoURL,
            duration = workout.duration?.toDouble(),
            effort = workout.effort,
            distance = workout.distance?.toDouble(),
            sets = workout.sets
        )

        /**
         * logId is always 0 here, not null, so parcelling writes flag 1 and then 0.
         */
        fun build(workoutsCartItem: WorkoutsCartItem) = WorkoutsListItem(
            workoutName =  workoutsCartItem.name ?: "",
            workoutId = workoutsCartItem.id ?: "",
            imageUrl = workoutsCartItem.imageURL ?: "",
            description = buildDescription(workoutsCartItem),
            type = workoutsCartItem.type ?: "",
            logId = 0,
            videoURL = workoutsCartItem.videoURL,
            duration = workoutsCartItem.duration,
            effort = workoutsCartItem.effort,
            distance = workoutsCartItem.distance,
            sets = workoutsCartItem.sets
        )

        /**
         * The type match is case-insensitive and any other or null type gives "". For example,
         * "Aerobic" with duration 30.7 and no distance gives "30 mins, -- km". Weight training
         * with no sets shows "0 sets", where the Workout overload shows "-- sets".
         */
        private fun buildDescription(workoutsCartItem: WorkoutsCartItem) =
            when(workoutsCartItem.type?.lowercase(Locale.ROOT)){
                "aerobic"-> "${workoutsCartItem.duration?.toInt()?:"--"} mins, " +
                        "${workoutsCartItem.distance ?:"--"} km"
                "anaerobic" -> "${workoutsCartItem.duration?.toInt()?:"--"} mins, " +
                        (workoutsCartItem.effort?:"--")
                "weight training", "isometric","body weight" ->
                    "${workoutsCartItem.sets?.size?:0} sets"
                "general" -> "${workoutsCartItem.duration?.toInt()?:"--"} mins"
                else -> ""
            }

        /**
         * All parts are built first, and the type picks which ones appear. toInt truncates, so an
         * anaerobic workout with no effort, duration 45.9 and calories 300.5 gives "--, 45 mins,
         * 300 kcal".
         */
        private fun buildDescription(workout: Workout): String {
            val duration = "${workout.duration?.toInt()?:"--"} mins"
            val distance = "${workout.distance?:"--"} km"
            val effort = workout.effort?:"--"
            val sets = "${workout.sets?.size?:"--"} sets"
            val calories = "${workout.calories?.toInt()?:"--"} kcal"
            return when(workout.type?.lowercase(Locale.ROOT)) {
                "aerobic" -> "$duration, $distance, $calories"
                "anaerobic" -> "$effort, $duration, $calories"
                "weight training", "isometric", "body weight" -> "$sets, $calories"
                "general" -> "$duration, $calories"
                else -> ""
            }
        }
    }
}
