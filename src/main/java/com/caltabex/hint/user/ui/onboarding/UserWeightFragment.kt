/*
 * Lets the user pick a body weight during onboarding and stores it on the user profile held by the
 * activity's shared OnboardingViewModel. There are two ways to enter it: a horizontal scale picker
 * and a dialog for typing a number. onViewCreated fetches the view model, forces metric units and
 * sets up the manual-entry dialog. onResume waits 100 ms, forces a fresh picker layout and calls
 * initWeightPicker. That method positions the picker at the stored weight and writes the value
 * back whenever scrolling stops; each path then refreshes the label through updateCurrentWeight.
 */
package com.caltabex.hint.user.ui.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.ui.InputScalePicker
import com.caltabex.hint.common.ui.InputScaleUtils
import com.caltabex.hint.common.ui.ObservableHorizontalScrollView
import com.caltabex.hint.user.ui.onboarding.viewmodel.OnboardingViewModel
import kotlin.math.roundToInt

class UserWeightFragment : Fragment(), IMoveNextListener {
    /**
     * Fetched with the activity as owner, so the profile is shared with the other onboarding
     * steps; it stays null if the fragment has no activity.
     */
    private var onboardingViewModel: OnboardingViewModel? = null
    /**
     * Upper end of the picker's 0..200 range, also passed as the maximum when a scroll offset is
     * converted to a weight.
     */
    private val MAX_WEIGHT = 200f
    /**
     * Written into the profile by getCurrentweight when no weight has been stored yet.
     */
    private val DEFAULT_weight_kilos = 70f

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_weight, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.onboardingViewModel =
            activity?.let { ViewModelProvider(it).get(OnboardingViewModel::class.java) }
        // Overwrites any earlier unit choice, so updateCurrentWeight always picks the kilos string
        // on this screen.
        onboardingViewModel?.userProfile?.unitSystem = "metric"
        // The listener removes itself on the first layout pass where the picker is visible, so the
        // image is set only once from here.
        requireView().findViewById<InputScalePicker>(R.id.scrollable_weight_picker).viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (requireView().findViewById<InputScalePicker>(R.id.scrollable_weight_picker) != null &&
                        requireView().findViewById<InputScalePicker>(R.id.scrollable_weight_picker).visibility == View.VISIBLE
                    ) {
                        requireView().findViewById<InputScalePicker>(R.id.scrollable_weight_picker).viewTreeObserver.removeOnGlobalLayoutListener(
                            this
                        )
                        // Any gender other than "male", including a null profile, shows the female
                        // image.
                        requireView().findViewById<ImageView>(R.id.onboarding_user_weight_image)
                            .setImageResource(if (onboardingViewModel?.userProfile?.gender == "male") R.drawable.ic_male else R.drawable.ic_female);

                    }
                }
            });
        requireView().findViewById<FrameLayout>(R.id.user_profile_weight_value_manual_input)
            .setOnClickListener {
                // The field is looked up through the dialog after it is shown, because the layout
                // is inflated by the dialog itself.
                AlertDialog.Builder(requireContext())
                    .setView(R.layout.weight_picker_user_input)
                    .setPositiveButton("Ok") { di, _ ->
                        val weightValue =
                            (di as? AlertDialog)?.findViewById<EditText>(R.id.weight_picker_user_input)?.text?.toString()
                                ?.toFloatOrNull()
                        // Empty or non-numeric text gives null and changes nothing, but the dialog
                        // is still dismissed. A typed 72.6 is stored as 72.6, while the picker
                        // moves to 73.
                        if (weightValue != null) {
                            onboardingViewModel?.userProfile?.weight = weightValue
                            requireView().findViewById<InputScalePicker>(R.id.scrollable_weight_picker)
                                .setCurrentValue(getCurrentweight().roundToInt().toFloat())
                            updateCurrentWeight()
                        }
                        di.dismiss()
                    }.show()
            }
    }


    /**
     * Weight never blocks moving on, because getCurrentweight falls back to the default when none
     * is stored.
     */
    override fun hasAllDetailsToProceedNext(): Boolean {
        return true
    }

    private fun initWeightPicker() {
        requireView().findViewById<InputScalePicker>(R.id.scrollable_weight_picker)
            .setMaxValue(0f, MAX_WEIGHT)
        // Positioning is delayed 100 ms, and the guard stops requireView from throwing if the
        // fragment was removed in the meantime.
        requireView().findViewById<InputScalePicker>(R.id.scrollable_weight_picker)
            .postDelayed({
                if (!isAdded || isRemoving || view == null) {
                    return@postDelayed
                }
                requireView().findViewById<InputScalePicker>(R.id.scrollable_weight_picker)
                    .setCurrentValue(getCurrentweight().roundToInt().toFloat())
                updateCurrentWeight()
                requireView().findViewById<InputScalePicker>(R.id.scrollable_weight_picker)
                    .setHideValue(getCurrentweight())
            }, 100)

        // Returning false leaves the touch to the scroll view; the scroller task is started only
        // when the finger lifts.
        requireView().findViewById<InputScalePicker>(R.id.scrollable_weight_picker)?.scrollView?.setOnTouchListener { v, event ->
            if (event != null && event.action == MotionEvent.ACTION_UP) {
                //if we have lifted our finger
                requireView().findViewById<InputScalePicker>(R.id.scrollable_weight_picker)?.scrollView?.startScrollerTask()
            }
            false
        }

        requireView().findViewById<InputScalePicker>(R.id.scrollable_weight_picker)
            .setOnScrollChangedListener(object :
                ObservableHorizontalScrollView.OnScrollChangedListener {
                override fun onScrollStopped(scrollX: Int) {
                    requireView().findViewById<InputScalePicker>(R.id.scrollable_weight_picker).scrollView?.let {
                        // Turns the stopped scroll offset into a weight within 0..MAX_WEIGHT using
                        // the picker's scale; the result replaces the profile weight.
                        val updateCurrentPosition = InputScaleUtils.updateCurrentPosition(
                            it,
                            scrollX,
                            MAX_WEIGHT,
                            0f,
                            requireView().findViewById<InputScalePicker>(R.id.scrollable_weight_picker).scale
                        )
                        onboardingViewModel?.userProfile?.weight = updateCurrentPosition.toFloat()
                        updateCurrentWeight()
                        requireView().findViewById<InputScalePicker>(R.id.scrollable_weight_picker)
                            .setHideValue(getCurrentweight())
                    }
                }
            })
    }

    private fun updateCurrentWeight() {
        // The label shows the rounded value, so a stored 72.4 displays as 72.
        val weight = getCurrentweight().roundToInt()
        requireView().findViewById<TextView>(R.id.user_profile_weight_value).text =
            getString(
                if (onboardingViewModel?.userProfile?.unitSystem == "metric") {
                    R.string.kilos
                } else {
                    R.string.lbl_lbs
                }, weight
            )
    }

    override fun onResume() {
        super.onResume()
        // The 100 ms delay lets the view settle before the picker is rebuilt; initWeightPicker
        // runs again on every resume.
        requireView().findViewById<TextView>(R.id.user_profile_weight_value)
            .postDelayed({
                // The view may be gone by the time this runs 100 ms later.
                if (!isAdded || view == null) {
                    return@postDelayed
                }
                // hide and show the picker again to force a fresh layout before it is set up
                requireView().findViewById<InputScalePicker>(R.id.scrollable_weight_picker).visibility =
                    View.GONE
                requireView().findViewById<InputScalePicker>(R.id.scrollable_weight_picker).visibility =
                    View.VISIBLE
                initWeightPicker()
            }, 100)
        // Repeated here so the image follows a gender changed on another step while this screen
        // was paused.
        requireView().findViewById<ImageView>(R.id.onboarding_user_weight_image)
            .setImageResource(if (onboardingViewModel?.userProfile?.gender == "male") R.drawable.ic_male else R.drawable.ic_female)
        // Logs a screen view on each resume, using the activity and fragment class names.
        CommonEventsTracker.logScreenViewEvent(
            requireContext(),
            activity?.javaClass?.simpleName,
            this.javaClass.simpleName
        )
    }

    private fun getCurrentweight(): Float {
        // When the stored weight is null, the default is written into the profile and read back,
        // so later reads and the picker agree on 70.
        return onboardingViewModel?.userProfile?.weight
            ?: let {
                onboardingViewModel?.userProfile?.weight =
                    DEFAULT_weight_kilos
                onboardingViewModel?.userProfile?.weight as Float
            }
    }

    override fun getTrackingLocationName(): String {
        // Location label passed to tracking for this onboarding step.
        return "Weight"
    }
}
