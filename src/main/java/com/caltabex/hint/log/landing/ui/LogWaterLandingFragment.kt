/*
 * Lets the user log water either by typing a quantity or through glass and bottle selections held
 * in FoodLoggingViewModel, then submits one WaterLogData for the chosen date. The fragment shares
 * FoodLoggingViewModel and DatePickerViewModel with its activity and observes the chosen date, a
 * label that fills the quantity field, error messages and the submit status. Saving shows the
 * progress bar, builds the payload through getWaterLogData and passes it to logWater inside
 * runIfAuthenticated. A true status shows a confirmation dialog that finishes the activity on
 * dismiss, while a false status or an error message shows a toast. The dontTrack flag links the
 * label observer to the text watcher, so text set from the view model is not tracked as manual
 * entry.
 */
package com.caltabex.hint.log.landing.ui

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.common.ui.ConfirmationDialog
import com.caltabex.hint.log.LoggingTracker
import com.caltabex.hint.log.landing.DatePickerViewModel
import com.caltabex.hint.log.server.model.WaterLogData
import com.caltabex.hint.log.server.model.WaterLogDataItem

internal class LogWaterLandingFragment : Fragment() {

    /**
     * Both view models stay null until onViewCreated fetches them, which is why every use goes
     * through a safe call.
     */
    private var foodLoggingViewModel: FoodLoggingViewModel? = null
    private var datePickerViewModel: DatePickerViewModel? = null
    /**
     * Epoch milliseconds of the day being logged; it is sent in the payload and in the completion
     * event.
     */
    private var dateChosen: Long = 0

    // Set when the quantity text is filled in from the view model,
    // so that change isn't tracked as a manual entry
    private var dontTrack: Boolean = false

    override fun onResume() {
        super.onResume()
        CommonEventsTracker.logScreenViewEvent(
            requireContext(),
            activity?.javaClass?.simpleName,
            javaClass.simpleName
        )
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_water_log, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Scoping to requireActivity() makes these the same instances other fragments of this
        // activity get, so selections and the chosen date are shared.
        foodLoggingViewModel = ViewModelProvider(requireActivity()).get(FoodLoggingViewModel::class.java)
        datePickerViewModel = ViewModelProvider(requireActivity()).get(DatePickerViewModel::class.java)

        foodLoggingViewModel?.errorLiveData?.observe(viewLifecycleOwner) {
            if (it != null) {
                CommonEventsTracker.logCustomErrorEvent(
                    requireContext(),
                    javaClass.simpleName,
                    reason = it
                )

                requireView().findViewById<ProgressBar>(R.id.fragment_water_log_loading).visibility =
                    View.GONE
                Toast.makeText(requireContext(), R.string.generic_error, Toast.LENGTH_SHORT)
                    .show()
            }
        }

        // Defaults to now so a save without touching the date picker logs the current day; the
        // observer below overwrites it whenever a non-null date is posted.
        dateChosen = System.currentTimeMillis()
        datePickerViewModel?.chosenDateLiveData?.observe(viewLifecycleOwner) {
            if (it != null) {
                dateChosen = it
            }
        }

        val quantityTextView = requireView().findViewById<EditText>(R.id.log_water_quantity)
        quantityTextView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Empty text, such as after the user clears the field, changes nothing, so the
                // save button keeps its last state.
                if (s != null && s.isNotEmpty()) {
                    if (!dontTrack) {
                        LoggingTracker.trackWaterManualEntryButtonClicked(requireContext())
                    }
                    // Reset after a single change, so only the one programmatic setText is skipped
                    // and later typing is tracked again.
                    dontTrack = false
                    toggleSaveButton(true)
                    // Containers are cleared only when the field has focus, meaning the user
                    // typed; the label observer drops focus before setText, so filling the field
                    // from selections does not wipe them.
                    if (requireView().findViewById<EditText>(R.id.log_water_quantity)
                            .hasFocus()
                    ) {
                        foodLoggingViewModel?.clearWaterContainers()
                    }
                }
            }
        })
        foodLoggingViewModel?.waterConsumedLabelLiveData?.observe(viewLifecycleOwner) {
            if (it != null) {
                // Focus is cleared and dontTrack set before setText, so afterTextChanged neither
                // tracks the change nor clears the containers.
                requireView().findViewById<EditText>(R.id.log_water_quantity).clearFocus()
                hideKeyboard(view)
                dontTrack = true
                requireView().findViewById<EditText>(R.id.log_water_quantity).setText(it)
                // A label that is not a number counts as 0 and disables save; for example "2.5"
                // enables the button and "0" disables it.
                val cupsConsumed = it.toFloatOrNull() ?: 0f
                toggleSaveButton(cupsConsumed > 0f)
            }
        }

        foodLoggingViewModel?.waterLoggingResponseStatus?.observe(viewLifecycleOwner) {
            if (it != null) {
                if (it) {
                    requireView().findViewById<ProgressBar>(R.id.fragment_water_log_loading).visibility =
                        View.GONE
                    val message = getString(R.string.water_logged_confirmation)
                    val dialog = ConfirmationDialog.newInstance(
                        R.drawable.ic_selected_check_mark, message
                    )
                    dialog.show(childFragmentManager, null)
                    // The activity finishes only once the user dismisses the confirmation.
                    dialog.setOnDismissListener {
                        activity?.finish()
                    }

                    CommonEventsTracker.logCustomEvent(
                        requireContext(),
                        "water_log_completed",
                        mapOf(
                            "date" to Utils.getLongDateInServerFormat(
                                dateChosen
                            ).toString()
                        )
                    )
                } else {
                    CommonEventsTracker.logCustomErrorEvent(
                        requireContext(),
                        javaClass.simpleName,
                        "Water log status invalid"
                    )

                    Toast.makeText(requireContext(), R.string.generic_error, Toast.LENGTH_LONG)
                        .show()
                    // A false status closes the activity, unlike the error observer above, which
                    // leaves the screen open.
                    activity?.finish()
                }
            }
        }
        requireView().findViewById<AppCompatButton>(R.id.water_log_option_save_button)
            .setOnClickListener {
                requireView().findViewById<ProgressBar>(R.id.fragment_water_log_loading).visibility =
                    View.VISIBLE
                // logWater receives the freshly built payload together with the value
                // runIfAuthenticated hands to its block.
                runIfAuthenticated {
                    foodLoggingViewModel?.logWater(
                        getWaterLogData(), it
                    )
                }
            }
    }

    /**
     * Builds the payload. A positive typed quantity takes priority and yields one "Other" item;
     * otherwise glasses and bottles each add one item sized by how many map entries are true. For
     * example, a glass map {a=true, b=false, c=true} gives a "Glass" item of 2.0, and with nothing
     * selected the list is empty.
     */
    private fun getWaterLogData(): WaterLogData {
        val itemList = ArrayList<WaterLogDataItem>()
        val quantityString =
            requireView().findViewById<EditText>(R.id.log_water_quantity).text.toString()

        // Non-numeric, zero or negative text falls through to the container selections.
        val quantityFromUserInput = quantityString.toDoubleOrNull()
        if (quantityFromUserInput != null && quantityFromUserInput > 0) { // User has manually entered the quantity
            itemList.add(
                WaterLogDataItem(
                    measuredBy = "Other",
                    servingSize = quantityFromUserInput,
                    servingUnit = "Liter"
                )
            )
        } else {
            val glassCount =
                foodLoggingViewModel?.waterGlassAddedLiveData?.value?.values?.filter { it }?.size
                    ?: 0
            if (glassCount > 0) { // User has picked at least one glass
                itemList.add(
                    WaterLogDataItem(
                        measuredBy = "Glass",
                        servingSize = glassCount.toDouble(),
                        servingUnit = "Liter"
                    )
                )
            }
            // Bottles are counted independently of glasses, so one payload can carry both items.
            val bottleCount =
                foodLoggingViewModel?.waterBottleAddedLiveData?.value?.values?.filter { it }?.size
                    ?: 0
            if (bottleCount > 0) {
                itemList.add(
                    WaterLogDataItem(
                        measuredBy = "Bottles",
                        servingSize = bottleCount.toDouble(),
                        servingUnit = "Liter"
                    )
                )
            }
        }

        // The logged date is formatted from dateChosen at the moment of saving, not when the
        // screen opened.
        return WaterLogData(
            loggedDate = Utils.getLongDateInServerFormat(currentChosenDate = dateChosen),
            water = itemList
        )
    }

    private fun toggleSaveButton(value: Boolean) {
        requireView().findViewById<AppCompatButton>(R.id.water_log_option_save_button).isEnabled =
            value
    }

    private fun hideKeyboard(view: View) {
        val inputMethodManager =
            view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMethodManager!!.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
