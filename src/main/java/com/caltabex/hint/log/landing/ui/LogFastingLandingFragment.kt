/*
 * Lets the user log a fast for breakfast, lunch or dinner on a chosen date. Three toggles select
 * the meals, and each change to a toggle re-evaluates whether save is enabled. Save shows a
 * spinner and sends a FastingLog, built from the toggles and the chosen date, through the
 * activity-scoped FoodLoggingViewModel. Results come back through LiveData: success shows a
 * confirmation dialog that finishes the activity when dismissed, while a failure or an error shows
 * a toast and logs an error event.
 */
package com.caltabex.hint.log.landing.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatToggleButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.common.ui.ConfirmationDialog
import com.caltabex.hint.log.landing.DatePickerViewModel
import com.caltabex.hint.log.server.model.FastingLog
import com.caltabex.hint.log.server.model.MealType

class LogFastingLandingFragment : Fragment() {

    /**
     * Holds the date to log in epoch millis. onViewCreated sets it to the current time, and any
     * non-null date from the shared picker ViewModel then replaces it.
     */
    private var dateChosen = 0L
    private var datePickerViewModel: DatePickerViewModel? = null
    internal var foodLoggingViewModel: FoodLoggingViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_fasting_log, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both ViewModels come from the activity's provider, so they outlive this fragment's view
        // and are shared with anything else in the activity that asks for them the same way.
        foodLoggingViewModel = ViewModelProvider(requireActivity()).get(FoodLoggingViewModel::class.java)
        datePickerViewModel = ViewModelProvider(requireActivity()).get(DatePickerViewModel::class.java)
        // A non-null error hides the spinner, shows a generic toast and records the message, but
        // it leaves the activity open.
        foodLoggingViewModel?.errorLiveData?.observe(viewLifecycleOwner) { errorMessage ->
            errorMessage?.let {
                requireView().findViewById<ProgressBar>(R.id.fragment_fasting_log_loading)
                    .visibility = View.GONE
                Toast.makeText(requireContext(), R.string.generic_error, Toast.LENGTH_SHORT).show()
                CommonEventsTracker.logCustomErrorEvent(
                    requireContext(),
                    this::class.java.simpleName,
                    errorMessage
                )
            }
        }

        // Starting at the current time means a save with no picker emission logs today.
        dateChosen = System.currentTimeMillis()
        datePickerViewModel?.chosenDateLiveData?.observe(viewLifecycleOwner) { dateChosen ->
            dateChosen?.let {
                this.dateChosen = dateChosen
            }
        }

        foodLoggingViewModel?.fastingLoggingResponseStatus?.observe(viewLifecycleOwner) { success ->
            success?.let {
                when (success) {
                    true -> {
                        requireView().findViewById<ProgressBar>(R.id.fragment_fasting_log_loading).visibility =
                            View.GONE

                        val confirmationDialog = ConfirmationDialog.newInstance(
                            R.drawable.ic_selected_check_mark, getString(R.string.food_logged_confirmation)
                        )
                        // The dismiss listener is attached right after show, so the activity
                        // finishes only once the dialog is dismissed.
                        confirmationDialog.show(childFragmentManager, null)
                        confirmationDialog.setOnDismissListener {
                            activity?.finish()
                        }
                    }
                    // A false status finishes the activity straight away after a long toast and an
                    // error event, unlike the error path, which keeps the activity open.
                    false -> {
                        CommonEventsTracker.logCustomErrorEvent(
                            requireContext(),
                            this::class.java.simpleName,
                            "Fasting log status invalid"
                        )
                        Toast.makeText(requireContext(), R.string.generic_error, Toast.LENGTH_LONG).show()
                        activity?.finish()
                    }
                }
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.fasting_log_option_save_button)
            .setOnClickListener {
                // The spinner is shown before the authentication wrapper runs. Only the error and
                // success paths hide it again.
                requireView().findViewById<ProgressBar>(R.id.fragment_fasting_log_loading).visibility =
                    View.VISIBLE
                // logFasting is called inside the runIfAuthenticated lambda with the lambda's
                // argument and a FastingLog read from the toggles at that moment.
                this@LogFastingLandingFragment.runIfAuthenticated {
                    foodLoggingViewModel?.logFasting(getFastingData(), it)
                }
            }

        // Tapping anywhere on a meal row flips its toggle, which in turn fires that toggle's
        // checked listener below.
        requireView().findViewById<RelativeLayout>(R.id.fasting_fasting_option_dinner_container)
            .setOnClickListener {
                requireView().findViewById<AppCompatToggleButton>(R.id.fasting_log_option_dinner_toggle)
                    .isChecked =
                    !requireView().findViewById<AppCompatToggleButton>(R.id.fasting_log_option_dinner_toggle).isChecked
            }

        requireView().findViewById<RelativeLayout>(R.id.fasting_fasting_option_breakfast_container)
            .setOnClickListener {
                requireView().findViewById<AppCompatToggleButton>(R.id.fasting_log_option_breakfast_toggle)
                    .isChecked =
                    !requireView().findViewById<AppCompatToggleButton>(R.id.fasting_log_option_breakfast_toggle).isChecked
            }

        requireView().findViewById<RelativeLayout>(R.id.fasting_fasting_option_lunch_container)
            .setOnClickListener {
                requireView().findViewById<AppCompatToggleButton>(R.id.fasting_log_option_lunch_toggle).isChecked =
                    !requireView().findViewById<AppCompatToggleButton>(R.id.fasting_log_option_lunch_toggle).isChecked
            }

        // All three toggles share the same listener body, so the save button follows every change,
        // whether it comes from a row tap or from the toggle itself.
        requireView().findViewById<AppCompatToggleButton>(R.id.fasting_log_option_breakfast_toggle)
            ?.setOnCheckedChangeListener { _, _ ->
                toggleSaveButton()
            }

        requireView().findViewById<AppCompatToggleButton>(R.id.fasting_log_option_lunch_toggle)
            ?.setOnCheckedChangeListener { _, _ ->
                toggleSaveButton()
            }

        requireView().findViewById<AppCompatToggleButton>(R.id.fasting_log_option_dinner_toggle)
            ?.setOnCheckedChangeListener { _, _ ->
                toggleSaveButton()
            }

    }

    /**
     * Collects the checked meals in breakfast, lunch, dinner order. If none is checked, the list
     * is empty.
     */
    internal fun getFastingData(): FastingLog {
        val mealTypes = mutableListOf<String>()
        if (requireView().findViewById<AppCompatToggleButton>(R.id.fasting_log_option_breakfast_toggle).isChecked) {
            mealTypes.add(MealType.MEAL_TYPE_BREAKFAST.type)
        }
        if (requireView().findViewById<AppCompatToggleButton>(R.id.fasting_log_option_lunch_toggle).isChecked) {
            mealTypes.add(MealType.MEAL_TYPE_LUNCH.type)
        }
        if (requireView().findViewById<AppCompatToggleButton>(R.id.fasting_log_option_dinner_toggle).isChecked) {
            mealTypes.add(MealType.MEAL_TYPE_DINNER.type)
        }
        // Reads dateChosen at call time, so a date picked after setting the toggles still applies.
        return FastingLog(Utils.getLongDateInServerFormat(dateChosen), mealTypes)
    }

    /**
     * Enables save exactly when at least one toggle is checked. For example, lunch alone gives
     * enabled, and all three off gives disabled.
     */
    private fun toggleSaveButton() {
        requireView().findViewById<AppCompatButton>(R.id.fasting_log_option_save_button).isEnabled =
            requireView().findViewById<AppCompatToggleButton>(R.id.fasting_log_option_breakfast_toggle).isChecked ||
                    requireView().findViewById<AppCompatToggleButton>(R.id.fasting_log_option_lunch_toggle).isChecked ||
                    requireView().findViewById<AppCompatToggleButton>(R.id.fasting_log_option_dinner_toggle).isChecked
    }
}
