/*
 * Shows a full-height bottom sheet where the user edits calorie intake, calorie burn, water and
 * protein/carbs/fat percentage goals taken from a UserGoalsInfo argument. Intake, burn and water
 * fields open a number picker, while each macro pairs an EditText with a SeekBar that update each
 * other. Every edit runs checkMacroDistribution, which enables Save only when the three
 * percentages add up to exactly 100. Save writes the field values back into the argument object
 * and passes it to EditGoalsViewModel. The ViewModel's LiveData then either dismisses the sheet
 * and notifies the host, or shows a toast.
 */
package com.caltabex.hint.user.ui.goals

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider

import com.caltabex.hint.R
import com.caltabex.hint.billing.PurchasesManager
import com.caltabex.hint.common.Hint
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.common.ui.PickerBottomSheetFragment
import com.caltabex.hint.guardrail.GuardrailFeatureLocation
import com.caltabex.hint.guardrail.GuardrailOverlayFragment
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class EditGoalsFragment : BottomSheetDialogFragment() {

    /**
     * Set only when the hosting context implements EditGoalsFragmentListener; otherwise it stays
     * null and a successful save just dismisses the sheet.
     */
    private var interactionListener: EditGoalsFragmentListener? = null
    private var proteinEditText: EditText? = null
    private var carbsEditText: EditText? = null
    private var fatEditText: EditText? = null
    private var editGoalsViewModel: EditGoalsViewModel? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is EditGoalsFragmentListener) {
            interactionListener = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d("EditGoalsFragment", "onCreateView: ")
        val view = inflater.inflate(
            R.layout.fragment_edit_goals, container, false
        )

        // Set SOFT_INPUT_ADJUST_PAN for the dialog
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        // Set SOFT_INPUT_ADJUST_PAN for the hosting activity
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        return view

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Instantiate ViewModel
        editGoalsViewModel = ViewModelProvider(this).get(EditGoalsViewModel::class.java)

        // Save user goals
        editGoalsViewModel?.saveUserGoalsResponseLiveData?.observe(this) { response ->
            response?.let {
                Log.d("EditGoalsFragment", "onViewCreated: $response")
                requireView().findViewById<ProgressBar>(R.id.edit_goals_loading).visibility =
                    View.GONE
                notifyListenerAndDismissFragment()
            }
        }

        // Editing Saved user goals failed
        editGoalsViewModel?.saveUserGoalsErrorLiveData?.observe(this) { errorFetchingResponse ->
            requireView().findViewById<ProgressBar>(R.id.edit_goals_loading).visibility =
                View.GONE
            errorFetchingResponse?.let {
                Toast.makeText(context, errorFetchingResponse, Toast.LENGTH_SHORT).show()
            }
        }

        // dismiss keyboard if any part outside the edit text is tapped
        view.setOnTouchListener { _, _ ->
            hideKeyboard()
            false
        }

        // The three macro panels reuse one layout, so the shared child ids below are looked up
        // inside each panel to get that panel's own SeekBar and EditText.
        val pieChartProtein: ConstraintLayout = view.findViewById(R.id.edit_goals_macro_protein)
        val pieChartCarbs: ConstraintLayout = view.findViewById(R.id.edit_goals_macro_carbs)
        val pieChartFat: ConstraintLayout = view.findViewById(R.id.edit_goals_macro_fat)

        val seekBarProtein: SeekBar =
            pieChartProtein.findViewById(R.id.percentageSeekBar)
        proteinEditText =
            pieChartProtein.findViewById(R.id.percentageEditText)
        val seekBarCarbs: SeekBar =
            pieChartCarbs.findViewById(R.id.percentageSeekBar)
        carbsEditText =
            pieChartCarbs.findViewById(R.id.percentageEditText)
        val seekBarFat: SeekBar =
            pieChartFat.findViewById(R.id.percentageSeekBar)
        fatEditText =
            pieChartFat.findViewById(R.id.percentageEditText)

        setSeekBarColor(seekBarProtein, R.color.protein)
        setSeekBarColor(seekBarCarbs, R.color.carbs)
        setSeekBarColor(seekBarFat, R.color.fat)

        // Read the user goals info from the arguments
        val userGoalsInfo = arguments?.get(USER_GOALS_INFO) as? UserGoalsInfo

        userGoalsInfo?.let { userGoalsInfo ->
            val editGoalsCalorieIntakeValue =
                view.findViewById<EditText>(R.id.edit_goals_calorie_intake_value)
            editGoalsCalorieIntakeValue.setText(userGoalsInfo.userIntakeGoals)
            // With no key listener the field cannot be typed into, so picker clicks are the only
            // way to change the value.
            editGoalsCalorieIntakeValue.setKeyListener(null)
            editGoalsCalorieIntakeValue.setOnClickListener {
                checkMacroDistribution()  // Re-evaluate Save against the macro total.

                // Range 1000 to 5000. The current text is parsed as a float and then truncated, so
                // "2500.0" opens the picker at 2500.
                val pickerFragment = PickerBottomSheetFragment.launchPicker(
                    R.string.default_picker_formatter, 1000, 5000,
                    requireView().findViewById<EditText>(R.id.edit_goals_calorie_intake_value).text.toString()
                        .toFloat().toInt(), true
                )
                pickerFragment.setValuePickedListener(object :
                    PickerBottomSheetFragment.OnValuePickedListener {
                    override fun onValuePicked(value: String) {
                        requireView().findViewById<EditText>(R.id.edit_goals_calorie_intake_value)
                            .setText(value)
                    }

                    override fun formatToString(value: Int): String {
                        // Pads only below two digits: 5 becomes "05", while 2500 stays "2500".
                        return String.format("%02d", value)
                    }
                })

                activity?.let { activity ->
                    pickerFragment.show(activity.supportFragmentManager, null)
                }
            }

            // Order matters here. The text and IME listener are set first, then the progress, and
            // the SeekBar listener last, so the initial progress does not write back into the
            // field or run the macro check.
            proteinEditText?.let { editText ->
                editText.setText(
                    userGoalsInfo.proteinGoal.toString()
                )
                attachEditTextAndSeekBar(editText, seekBarProtein, view)
                seekBarProtein.progress = userGoalsInfo.proteinGoal
                attachSeekBarToEditText(seekBarProtein, editText)
            }

            carbsEditText?.let { editText ->
                editText.setText(
                    userGoalsInfo.carbsGoal.toString()
                )
                attachEditTextAndSeekBar(editText, seekBarCarbs, view)
                seekBarCarbs.progress = userGoalsInfo.carbsGoal
                attachSeekBarToEditText(seekBarCarbs, editText)
            }

            fatEditText?.let { editText ->
                editText.setText(
                    userGoalsInfo.fatGoal.toString()
                )
                attachEditTextAndSeekBar(editText, seekBarFat, view)
                seekBarFat.progress = userGoalsInfo.fatGoal
                attachSeekBarToEditText(seekBarFat, editText)
            }

            val editGoalsWaterValue = view.findViewById<EditText>(R.id.edit_goals_water_value)
            editGoalsWaterValue.setText(
                userGoalsInfo.waterGoal
            )
            editGoalsWaterValue.setKeyListener(null)
            editGoalsWaterValue.setOnClickListener {
                checkMacroDistribution()

                // Water picker range is 0 to 10. The value is parsed the same float-then-truncate
                // way as the calorie field.
                val pickerFragment = PickerBottomSheetFragment.launchPicker(
                    R.string.default_picker_formatter, 0, 10,
                    requireView().findViewById<EditText>(R.id.edit_goals_water_value).text.toString()
                        .toFloat().toInt(), true
                )
                pickerFragment.setValuePickedListener(object :
                    PickerBottomSheetFragment.OnValuePickedListener {
                    override fun onValuePicked(value: String) {
                        requireView().findViewById<EditText>(R.id.edit_goals_water_value)
                            .setText(value)
                    }

                    override fun formatToString(value: Int): String {
                        return String.format("%02d", value)
                    }
                })

                activity?.let { activity ->
                    pickerFragment.show(activity.supportFragmentManager, null)
                }
            }

            val editGoalsCalorieBurnValue = view.findViewById<EditText>(R.id.edit_goals_calorie_burn_value)
            editGoalsCalorieBurnValue.setText(
                    userGoalsInfo.userBurnGoals
            )
            editGoalsCalorieBurnValue.setKeyListener(null)
            editGoalsCalorieBurnValue.setOnClickListener {
                checkMacroDistribution()

                // Calorie burn picker range is 0 to 2000.
                val pickerFragment = PickerBottomSheetFragment.launchPicker(
                    R.string.default_picker_formatter, 0, 2000,
                    requireView().findViewById<EditText>(R.id.edit_goals_calorie_burn_value).text.toString()
                        .toFloat().toInt(), true
                )
                pickerFragment.setValuePickedListener(object :
                    PickerBottomSheetFragment.OnValuePickedListener {
                    override fun onValuePicked(value: String) {
                        requireView().findViewById<EditText>(R.id.edit_goals_calorie_burn_value)
                            .setText(value)
                    }

                    override fun formatToString(value: Int): String {
                        return String.format("%02d", value)
                    }
                })

                activity?.let { activity ->
                    pickerFragment.show(activity.supportFragmentManager, null)
                }
            }

        } ?: run {
            // Only the error is reported; the close and save listeners below are still attached,
            // and Save stays disabled because no macro field was set up.
            Log.d("EditGoalsFragment", "onViewCreated: userGoalsInfo is null")
            Toast.makeText(Hint.applicationContext,
                Hint.applicationContext.getString(R.string.generic_error), Toast.LENGTH_SHORT).show()
        }

        // Setup button listeners
        requireView().findViewById<ImageView>(R.id.edit_goals_close).setOnClickListener {
            Log.d("EditGoalsFragment", "onViewCreated: close")
            dismiss()
        }

        requireView().findViewById<AppCompatButton>(R.id.edit_goals_save).setOnClickListener {
            Log.d("EditGoalsFragment", "onViewCreated: save")
            // The loader is shown before the token check, and only the save LiveData observers
            // above hide it again.
            requireView().findViewById<ProgressBar>(R.id.edit_goals_loading).visibility =
                View.VISIBLE
            runIfAuthenticated { token ->
                val userGoalsInfo = arguments?.get(USER_GOALS_INFO) as? UserGoalsInfo
                userGoalsInfo?.userIntakeGoals =
                    requireView().findViewById<EditText>(R.id.edit_goals_calorie_intake_value).text.toString()
                userGoalsInfo?.waterGoal =
                    requireView().findViewById<EditText>(R.id.edit_goals_water_value).text.toString()
                userGoalsInfo?.userBurnGoals =
                    requireView().findViewById<EditText>(R.id.edit_goals_calorie_burn_value).text.toString()
                // A macro field that does not parse as an integer keeps its previous goal. For
                // example, an empty protein field leaves proteinGoal unchanged.
                userGoalsInfo?.let { it.proteinGoal = proteinEditText?.text.toString().toIntOrNull() ?: it.proteinGoal }
                userGoalsInfo?.let { it.carbsGoal = carbsEditText?.text.toString().toIntOrNull() ?: it.carbsGoal }
                userGoalsInfo?.let { it.fatGoal = fatEditText?.text.toString().toIntOrNull() ?: it.fatGoal }

                userGoalsInfo?.let {
                    editGoalsViewModel?.saveUserGoals(token, it.toServerModel())
                }
            }
        }

        // Bring the guardrail container to front; the GuardrailOverlay is shown in it when the edit goals guardrail is enabled.
        requireView().findViewById<FrameLayout>(R.id.fragment_edit_goals_container).bringToFront()
        // Re-laying out the parent makes the new child order take effect, so an overlay added to
        // this container draws above the form.
        requireView().findViewById<FrameLayout>(R.id.fragment_edit_goals_container).parent.requestLayout()

        // Runs after all setup, so Save starts disabled even when the initial percentages already
        // total 100; the first edit or picker tap re-evaluates it.
        disableSaveButton()

        // The overlay is added only when remote config enables the "edit_goals" guardrail and the
        // user has no active subscription. Adding it to the child back stack lets a back press
        // remove it.
        if (FirebaseRemoteConfigManager.isGuardrailEnabled("edit_goals") && !PurchasesManager.hasActiveSubscription()) {
            val guardrailOverlayFragment =
                GuardrailOverlayFragment.newInstance(
                    GuardrailFeatureLocation.EDIT_GOALS
                )

            childFragmentManager.beginTransaction()
                .add(R.id.fragment_edit_goals_container, guardrailOverlayFragment)
                .addToBackStack("GuardrailOverlayFragment")
                .commit()
        }
    }

    /**
     * fromUser is ignored, so both dragging and code that sets progress (such as the IME Done
     * path) rewrite the text and re-check the macro total.
     */
    private fun attachSeekBarToEditText(seekBar: SeekBar, editText: EditText) {
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Update the EditText value as SeekBar progress changes
                editText.setText(progress.toString())
                checkMacroDistribution()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }

    /**
     * Only the Done action is handled: it copies the typed integer into the SeekBar, hides the
     * keyboard and re-checks the total. Other actions return false so default handling continues.
     */
    private fun attachEditTextAndSeekBar(editText: EditText, seekBar: SeekBar, view: View) {
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Non-numeric text keeps the current progress. A value outside the SeekBar's range
                // is clamped by the SeekBar, and its listener then writes the clamped number back
                // into the field.
                seekBar.progress =
                    editText.text.toString().toIntOrNull() ?: seekBar.progress
                val imm =
                    context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                // Called explicitly because setting the same progress value again does not fire
                // onProgressChanged.
                checkMacroDistribution()
                true
            } else {
                false
            }
        }
    }

    /**
     * Runs each time the dialog starts; returns early when the dialog or its internal sheet view
     * is absent.
     */
    override fun onStart() {
        super.onStart()
        val sheetInternal =
            dialog?.findViewById<View>(R.id.design_bottom_sheet) ?: return

        val behavior = BottomSheetBehavior.from(sheetInternal)
        // Expanded, not hideable and not draggable, so the sheet cannot be swiped down; the close
        // button or a successful save dismisses it.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.isHideable = false
        behavior.isDraggable = false

        // Stretch the sheet to the full display height
        val layoutParams = sheetInternal.layoutParams
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Sets the sheet height to the display height in pixels, so it fills the screen instead of
        // wrapping its content.
        layoutParams.height = displayMetrics.heightPixels
        sheetInternal.layoutParams = layoutParams
    }

    /**
     * The listener is notified before dismissal, so the host learns of the update while this sheet
     * is still attached.
     */
    private fun notifyListenerAndDismissFragment() {
        interactionListener?.onGoalsUpdated()
        dismiss()
    }

    private fun setSeekBarColor(seekBar: SeekBar, colorResId: Int) {
        val color = ContextCompat.getColor(Hint.applicationContext, colorResId)
        // SRC_IN replaces the drawable's colour with the macro colour but keeps its shape and
        // alpha, tinting both the track and the thumb.
        seekBar.progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        seekBar.thumb.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Works on whatever view holds focus in the host activity; it does nothing when nothing is
     * focused or the service is unavailable.
     */
    private fun hideKeyboard() {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        val view = activity?.currentFocus

        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    private fun disableSaveButton() {
        requireView().findViewById<AppCompatButton>(R.id.edit_goals_save).isEnabled = false
    }

    private fun enableSaveButton() {
        requireView().findViewById<AppCompatButton>(R.id.edit_goals_save).isEnabled = true
    }

    /**
     * Save is enabled only for exactly 100: 30 + 40 + 30 enables it, while 30 + 40 + 25 = 95 or
     * any blank field disables it and turns the instruction text to the error colour.
     */
    private fun checkMacroDistribution(){
        // A null EditText yields the string "null", which fails toIntOrNull and so counts as an
        // invalid entry.
        val protein = proteinEditText?.text.toString().toIntOrNull()
        val carbs = carbsEditText?.text.toString().toIntOrNull()
        val fat = fatEditText?.text.toString().toIntOrNull()
        if (protein == null || carbs == null || fat == null || protein + carbs + fat != 100) {
            disableSaveButton()
            requireView().findViewById<TextView>(R.id.edit_goals_macro_instruction)
                .setTextColor(ContextCompat.getColor(Hint.applicationContext, R.color.design_default_color_error))
        } else {
            enableSaveButton()
            requireView().findViewById<TextView>(R.id.edit_goals_macro_instruction)
                .setTextColor(ContextCompat.getColor(Hint.applicationContext, R.color.colorPrimary))
        }
    }

    companion object {
        const val USER_GOALS_INFO = "User_Goals_Info"

        /**
         * The goals object is carried in the arguments bundle, so the created fragment reads it
         * back in onViewCreated and again when Save is pressed.
         */
        fun newInstance(userGoals: UserGoalsInfo): EditGoalsFragment {
            Log.d("EditGoalsFragment", "newInstance: $userGoals")
            val args = bundleOf(USER_GOALS_INFO to userGoals)
            return EditGoalsFragment().apply {
                arguments = args
            }
        }
    }
}
