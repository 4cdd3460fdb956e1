/*
 * Shows a full-height bottom sheet that summarises a just-logged workout response read from the
 * activity-scoped WorkoutsLoggingViewModel. It fills a title with the logged date, a calorie total
 * and one inflated row per workout. onViewCreated reads the LiveData's current value once and
 * never observes it. If that value is absent, it closes the sheet and the host activity. onStart
 * pins the sheet open, onResume reports an analytics event from the same value, and onDestroyView
 * finishes the host activity, so leaving the sheet also leaves the screen.
 */
package com.caltabex.hint.log.landing.workouts.ui.details

import android.app.Activity
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.SafeLet
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.RoundedCornersTransformation
import com.caltabex.hint.log.landing.workouts.server.model.Workout
import com.caltabex.hint.log.landing.workouts.ui.WorkoutsLoggingViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class WorkoutLoggedResponseFragment : BottomSheetDialogFragment() {

    /**
     * Assigned in onViewCreated from the activity's ViewModelProvider, so it is the same instance
     * the host activity and its other fragments receive.
     */
    private var workoutsLoggingViewModel: WorkoutsLoggingViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_workout_logged_response, container, false)
        // Resize mode is applied to both the dialog window and the activity window.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return view
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoping to requireActivity() is what lets this sheet see the response stored by whoever
        // performed the logging.
        workoutsLoggingViewModel =
            ViewModelProvider(requireActivity()).get(WorkoutsLoggingViewModel::class.java)
        // Only the value present at this moment is rendered. A null value, or a let block that
        // yields null, falls through to the run branch below.
        workoutsLoggingViewModel?.workoutLoggingResponseLiveDate?.value?.let { workoutLoggingResponse ->
            view.findViewById<AppCompatTextView>(R.id.fragment_workout_logged_response_title).text =
                getString(
                    R.string.you_have_logged_today_s_workout,
                    Utils.getDateFromServerFormat(workoutLoggingResponse.loggedDateString)
                )

            // One decimal in the default locale, e.g. 245 becomes "245.0". A null total shows
            // "--".
            view.findViewById<AppCompatTextView>(R.id.total_calor_value).text =
                workoutLoggingResponse.totalCalories?.toFloat()
                    ?.let { String.format("%.1f", it) }
                    ?: "--"

            // This pixel size is passed as both of the first two arguments to
            // RoundedCornersTransformation for every row image.
            val recipeLogoSize =
                requireContext().resources.getDimensionPixelSize(R.dimen.recipe_logo_dimen)

            // Null entries in the list are skipped without adding a row.
            workoutLoggingResponse.workoutsLogged?.forEach { it ->
                it?.let { workoutItem ->
                    val workoutItemView =
                        LayoutInflater.from(requireContext())
                            .inflate(R.layout.workout_logged_item_layout, null)
                    // A row is added only when name, imageURL and type are all non-null; otherwise
                    // the item is silently left out.
                    SafeLet.safeLet(
                        workoutItem.name,
                        workoutItem.imageURL,
                        workoutItem.type
                    ) { name, image, _ ->
                        WorkoutDetailsUiModel.getWorkoutType(workoutItem).let { type ->
                            workoutItemView.findViewById<TextView>(R.id.workout_title).text = name
                            // Rows here hide the duration view and put the whole summary from
                            // buildDescription into the details view.
                            workoutItemView.findViewById<TextView>(R.id.workout_duration).visibility =
                                View.GONE
                            workoutItemView.findViewById<TextView>(R.id.workout_details).visibility =
                                View.VISIBLE
                            workoutItemView.findViewById<TextView>(R.id.workout_details).text =
                                buildDescription(workoutItem)

                            Glide.with(workoutItemView.context)
                                .load(image).apply(
                                    RequestOptions.bitmapTransform(
                                        RoundedCornersTransformation(
                                            recipeLogoSize,
                                            recipeLogoSize,
                                            10,
                                            0
                                        )
                                    )
                                )
                                .into(workoutItemView.findViewById<ImageView>(R.id.workout_image))

                            // Each row spans the container's width and wraps its height.
                            val layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )

                            layoutParams.leftMargin = 0
                            layoutParams.rightMargin = 0
                            layoutParams.topMargin = 0
                            // Only a bottom margin is set, which spaces consecutive rows apart.
                            layoutParams.bottomMargin =
                                resources.getDimension(R.dimen.margin_half).toInt()

                            view.findViewById<LinearLayout>(R.id.fragment_workout_logged_items)
                                .addView(workoutItemView, layoutParams)
                        }
                    }
                }
            }
            // forEach on a null workoutsLogged yields null, which would wrongly trigger the run
            // branch; returning Unit keeps the let result non-null whenever a response exists.
            Unit
        } ?: run {
            // Nothing to show: close the sheet and the hosting activity
            dismiss()
            // The result is set before finishAfterTransition so the caller receives RESULT_OK with
            // the activity's own intent.
            activity?.setResult(Activity.RESULT_OK, activity?.intent)
            activity?.finishAfterTransition()
        }

        // Done dismisses the sheet; finishing the activity is then left to onDestroyView.
        view.findViewById<AppCompatButton>(R.id.fragment_workout_logged_done).setOnClickListener {
            dismiss()
            activity?.setResult(Activity.RESULT_OK, activity?.intent)
        }
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val bottomSheet =
                dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(bottomSheet)
                // Expanded, not hideable and not draggable, so the sheet cannot be swiped away.
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.isHideable = false
                behavior.isDraggable = false

                val layoutParams = bottomSheet.layoutParams
                val metrics = DisplayMetrics()
                (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
                layoutParams.height = metrics.heightPixels
                bottomSheet.layoutParams = layoutParams
            }
        }
    }

    /**
     * Destroying the sheet's view finishes the host activity unless it is being recreated for a
     * configuration change, so dismissing the sheet by any path also closes the screen behind it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Skipping finish during a configuration change keeps rotation from closing the screen.
        if (!requireActivity().isChangingConfigurations) requireActivity().finish()
    }

    override fun onResume() {
        super.onResume()
        // Fires on every resume. Values are stringified, so a missing field is sent as the text
        // "null". Name and id come only from the first logged workout.
        CommonEventsTracker.logCustomEvent(requireContext(), "workout_log_completed",
            mutableMapOf<String, String>().apply {
                put("date", workoutsLoggingViewModel?.workoutLoggingResponseLiveDate?.value?.loggedDateString.toString())
                put("name", workoutsLoggingViewModel?.workoutLoggingResponseLiveDate?.value?.workoutsLogged?.get(0)?.name.toString())
                put("workout_id", workoutsLoggingViewModel?.workoutLoggingResponseLiveDate?.value?.workoutsLogged?.get(0)?.id.toString())
            }
        )
    }

    /**
     * The type, lowercased, selects the format, and toInt truncates numbers. For example, aerobic
     * with duration 30.7, distance 5.2 and calories 310.9 gives "30 mins, 5.2 km, 310 kcal".
     * Weight training with 3 sets and null calories gives "3 sets, -- kcal". Any other type, or a
     * null type, returns an empty string.
     */
    private fun buildDescription(workoutItem: Workout): String {
        var description = ""
        when (workoutItem.type?.lowercase()) {
            "weight training", "isometric", "body weight" -> {
                // A null sets list counts as 0 sets rather than "--".
                description =
                    "${if (workoutItem.sets != null) workoutItem.sets?.size else 0} sets, ${if (workoutItem.calories != null) workoutItem.calories?.toInt() else "--"} kcal"
            }
            "aerobic" -> {
                description =
                    "${if (workoutItem.duration != null) workoutItem.duration?.toInt() else "--" } mins, ${if (workoutItem.distance != null) workoutItem.distance else "--"} km, ${if (workoutItem.calories != null) workoutItem.calories?.toInt() else "--"} kcal"
            }
            "anaerobic" -> {
                // Effort is printed as it is, with no unit.
                description =
                    "${if (workoutItem.duration != null) workoutItem.duration?.toInt() else "--" } mins, ${if (workoutItem.effort != null) workoutItem.effort else "--"}, ${if (workoutItem.calories != null) workoutItem.calories?.toInt() else "--"} kcal"
            }
            "general" -> {
                description =
                    "${if (workoutItem.duration != null) workoutItem.duration?.toInt() else "--" } mins, ${if (workoutItem.calories != null) workoutItem.calories?.toInt() else "--" } kcal"
            }
        }
        return description
    }

}
