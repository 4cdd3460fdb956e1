/*
 * Turns a PlanDayResponse into one flat list of day items plus plan details. Entries of the
 * response's order list are walked in turn: a name matching a meal adds a header followed by its
 * recipe rows, and any other name adds a workout header followed by workout rows or a single rest
 * row. The header for a meal also keeps a list of the recipe models placed after it. The result
 * carries the plan's start date string alongside the built model.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day

import com.caltabex.hint.home.dashboard.ui.plans.day.model.IPlanDayItem
import com.caltabex.hint.home.dashboard.ui.plans.day.model.PlanDayItemHeader
import com.caltabex.hint.home.dashboard.ui.plans.day.model.PlanDayRestWorkoutItem
import com.caltabex.hint.home.dashboard.ui.plans.day.model.PlanDayUiModel
import com.caltabex.hint.home.dashboard.ui.plans.day.server.model.Meal
import com.caltabex.hint.home.dashboard.ui.plans.day.server.model.PlanDayResponse
import com.caltabex.hint.home.dashboard.ui.plans.day.server.model.WorkoutSlot
import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel

/**
 * Holds the built model together with the raw start date string from the response, which is not
 * parsed here.
 */
class PlanDayDataList(val planDayUiModel: PlanDayUiModel, val planStartDateString: String?) {

    companion object {
        fun buildDataList(
            date: String,
            planDayResponse: PlanDayResponse?,
            expandedHeaders: List<String>,
            isFutureDate: Boolean
        ): PlanDayDataList? {
            // A missing response yields no list at all, not an empty one.
            if (null == planDayResponse) return null
            val items = ArrayList<IPlanDayItem>()
            /***
             * Items are built in the response order; the requested date is not used for filtering.
             * An order entry without a matching meal is treated as a workout slot.
             */
            planDayResponse.order?.forEach { meal ->
                planDayResponse.mealDay?.meals?.firstOrNull { meal == it.name }?.let {
                    // Only the first meal whose name equals the order entry is used, so a
                    // duplicated meal name adds that meal's section again for each matching entry.
                    addMeal(it, isFutureDate, items)
                } ?: run {
                    // May be null when no slot carries this name; addWorkout then still adds a
                    // header titled with the entry name and a rest row.
                    val workoutDay =
                        planDayResponse.workoutDay?.workoutSlots?.firstOrNull { meal == it.name }

                    addWorkout(meal, workoutDay, isFutureDate, items)
                }
            }
            // Missing plan fields fall back to empty strings and day 0, so the model is always
            // built.
            val dp = PlanDayUiModel(
                planId = planDayResponse.planId ?: "",
                planName = planDayResponse.name ?: "",
                planImageUrl = planDayResponse.imageURL ?: "",
                planDayNumber = planDayResponse.day ?: 0,
                items = items
            )

            return PlanDayDataList(dp, planStartDateString = planDayResponse.planStartDate)
        }

        private fun addWorkout(
            headerName: String?,
            workoutslot: WorkoutSlot?,
            isFutureDate: Boolean,
            items: ArrayList<IPlanDayItem>
        ) {
            // Title precedence is slot name, then order entry, then empty string; when a slot was
            // found they are equal, since it was matched by that name.
            val headerTitle = workoutslot?.name ?: headerName ?: ""
            val workoutTime: String =
                workoutslot?.duration?.let { String.format("%d mins", it) } ?: ""
            // Workout headers are hidden, start expanded, have no recipes and have add-all
            // disabled.
            items.add(
                PlanDayItemHeader(
                    headerName = headerTitle,
                    totalCalories = workoutTime,
                    hideHeader = true,
                    isExpanded = true,
                    recipes = null,
                    isFutureDate = isFutureDate,
                    disableAddAll = true
                )
            )
            // Covers both a null slot and a slot with a null or empty workout list; returning here
            // keeps the non-null assertions below from being reached with nulls.
            if (workoutslot?.workouts.isNullOrEmpty()) {
                items.add(PlanDayRestWorkoutItem())
                return
            }
            workoutslot!!.workouts!!.forEach { planWorkout ->
                val workoutType = planWorkout.type
                // toInt drops the fraction, so a duration of 30.9 shows "30 mins".
                var secondaryDetails = "${planWorkout.duration.toInt()} mins"
                if (workoutType == "aerobic") {
                    var distanceUnits = "Km"
                    // The plural applies only above 1, so a distance of exactly 1 reads "Km" and
                    // 1.5 reads "Kms".
                    if (planWorkout.distance > 1) {
                        distanceUnits = "Kms"
                    }
                    secondaryDetails += ", ${planWorkout.distance} $distanceUnits"
                } else if (workoutType == "anaerobic") {
                    secondaryDetails += ", ${planWorkout.effort}"
                }

                items.add(
                    WorkoutsListItem(
                        planWorkout.name,
                        planWorkout.id,
                        planWorkout.imageURL,
                        secondaryDetails,
                        planWorkout.type.capitalize(),
                        planWorkout.order,
                        planWorkout.videoURL
                    )
                )
            }
        }

        private fun addMeal(
            meal: Meal,
            isFutureDate: Boolean,
            items: ArrayList<IPlanDayItem>
        ) {
            val recipes = arrayListOf<RecipeSuggestionUiModel>()
            // Calories are rounded to whole numbers, e.g. 512.6 gives "513 kcal", and a missing
            // value gives "0 kcal".
            val header = PlanDayItemHeader(
                headerName = meal.name ?: "",
                totalCalories = "${String.format("%.0f", meal.calories ?: 0.0)} kcal",
                hideHeader = false,
                isExpanded = true,
                recipes = null,
                isFutureDate = isFutureDate
            )
            // The header is added before its recipes so rows follow their header in the flat list.
            items.add(header)
            // Missing recipe fields fall back to "--", 0 calories or empty strings; originalServingSize
            // and servingSize both come from the serving size.
            meal.recipes?.forEachIndexed { _, recipe ->
                val model = RecipeSuggestionUiModel(
                    title = recipe.name ?: "--",
                    calories = String.format("%.0f", recipe.calories ?: 0f),
                    imageUrl = recipe.imageUrl ?: "",
                    recipeId = recipe.recipeId?.toString() ?: "",
                    servingUnit = recipe.servingUnit ?: "",
                    originalServingSize = recipe.servingSize?.toFloat() ?: 0f,
                    servingSize = recipe.servingSize?.toFloat() ?: 0f,
                    mealType = MealType.getMealType(meal.name!!)
                )
                // The same model instance goes into both the header's recipe list and the flat
                // list, so the header refers to the rows shown beneath it.
                recipes.add(model)
                items.add(model)
            }
            // Assigned after the loop; a meal with no recipes leaves the header with an empty list
            // instead of null.
            header.recipes = recipes
        }
    }
}
