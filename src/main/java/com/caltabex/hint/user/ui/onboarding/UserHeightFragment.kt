/*
 * Lets the user pick a height in feet and inches, and stores it in centimetres on the shared
 * onboarding profile. onViewCreated first converts any imperial height to centimetres and switches
 * the profile to metric. It then configures both pickers and attaches listeners that rewrite the
 * height on every change. Finally it sets the pickers from the stored height, or from a 160 cm
 * default when none is stored. This step never blocks proceeding.
 */
package com.caltabex.hint.user.ui.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.NumberPicker
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Utils
import com.caltabex.hint.user.ui.onboarding.viewmodel.OnboardingViewModel
import kotlin.math.roundToInt

class UserHeightFragment : Fragment(), IMoveNextListener {

    /**
     * Fallback written into the profile when no height is stored yet.
     */
    private val DEFAULT_HEIGHT_CMS = 160

    private var onboardingViewModel: OnboardingViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_user_height, container, false)
        return view
    }

    override fun getTrackingLocationName(): String {
        return "Height"
    }

    override fun hasAllDetailsToProceedNext(): Boolean {
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onboardingViewModel = activity?.let { ViewModelProvider(it).get(OnboardingViewModel::class.java) }

        // Because unitSystem is set to metric right after this, a stored height goes through the
        // inch conversion only once, even when the view is recreated.
        if (onboardingViewModel?.userProfile?.unitSystem == "imperial") {
            onboardingViewModel?.userProfile?.height?.let { onboardingViewModel?.userProfile?.height = Utils.convertInchesToCms(it) }
        }

        onboardingViewModel?.userProfile?.unitSystem = "metric"

        requireView().findViewById<ImageView>(R.id.onboarding_user_height_image).setImageResource(
            if (onboardingViewModel?.userProfile?.gender == "male") R.drawable.ic_male else R.drawable.ic_female
        )

        requireView().findViewById<NumberPicker>(R.id.user_height_ft_picker).setFormatter { value -> "$value Feet" }
        requireView().findViewById<NumberPicker>(R.id.user_height_inches_picker).setFormatter { value -> "$value Inch" }

        // Ranges are 1–7 feet and 0–11 inches. Wrapping is off, so scrolling stops at each end.
        requireView().findViewById<NumberPicker>(R.id.user_height_ft_picker).maxValue = 7
        requireView().findViewById<NumberPicker>(R.id.user_height_ft_picker).minValue = 1
        requireView().findViewById<NumberPicker>(R.id.user_height_inches_picker).maxValue = 11
        requireView().findViewById<NumberPicker>(R.id.user_height_inches_picker).minValue = 0

        requireView().findViewById<NumberPicker>(R.id.user_height_ft_picker).wrapSelectorWheel = false
        requireView().findViewById<NumberPicker>(R.id.user_height_inches_picker).wrapSelectorWheel = false

        // Feet and inches are converted to centimetres (1 ft = 30.48 cm, 1 in = 2.54 cm)
        requireView().findViewById<NumberPicker>(R.id.user_height_ft_picker)
            .setOnValueChangedListener { _, _, _ ->
                onboardingViewModel?.userProfile?.let {
                    // Both listeners read both pickers, so a change to either one writes the full
                    // height; for example, 5 ft and 7 in gives 5 × 30.48 + 7 × 2.54 = 170.18 cm.
                    it.height =
                        (requireView().findViewById<NumberPicker>(R.id.user_height_ft_picker).value * 30.48 + requireView().findViewById<NumberPicker>(
                            R.id.user_height_inches_picker
                        ).value * 2.54).toFloat()
                }
            }
        requireView().findViewById<NumberPicker>(R.id.user_height_inches_picker)
            .setOnValueChangedListener { _, _, _ ->
                onboardingViewModel?.userProfile?.let {
                    it.height =
                        (requireView().findViewById<NumberPicker>(R.id.user_height_ft_picker).value * 30.48 + requireView().findViewById<NumberPicker>(
                            R.id.user_height_inches_picker
                        ).value * 2.54).toFloat()
                }
            }

        // Runs after the listeners are attached, and also stores the 160 cm default when the
        // profile has no height.
        updateCurrentHeight()

        // Hide the first child of each picker once it has been laid out
        requireView().findViewById<NumberPicker>(R.id.user_height_ft_picker).postDelayed({
            val firstChild =
                view.findViewById<NumberPicker>(R.id.user_height_ft_picker).getChildAt(0)
            firstChild?.visibility = View.INVISIBLE
        }, 100)

        requireView().findViewById<NumberPicker>(R.id.user_height_inches_picker).postDelayed({
            val firstChild =
                view.findViewById<NumberPicker>(R.id.user_height_inches_picker).getChildAt(0)
            firstChild?.visibility = View.INVISIBLE
        }, 100)
    }

    private fun updateCurrentHeight() {
        val setHeight = getCurrentHeight().roundToInt()
        // With the default 160 cm: 160 / 30.48 = 5.25, truncated to 5 ft; 160 % 30.48 = 7.6, times
        // 0.39 = 2.96, truncated to 2 in.
        requireView().findViewById<NumberPicker>(R.id.user_height_ft_picker).value = ((setHeight.toDouble() / 30.48) ).toInt()
        requireView().findViewById<NumberPicker>(R.id.user_height_inches_picker).value = (((setHeight.toDouble() % 30.48) * 0.39)).toInt()
    }

    override fun onResume() {
        super.onResume()
        // Repeats the image choice from onViewCreated so it follows the profile's current gender
        // on every resume, then logs a screen view with the activity and fragment class names.
        requireView().findViewById<ImageView>(R.id.onboarding_user_height_image).setImageResource(
            if (onboardingViewModel?.userProfile?.gender == "male") R.drawable.ic_male else R.drawable.ic_female
        )
        CommonEventsTracker.logScreenViewEvent(
            requireContext(), activity?.javaClass?.simpleName,
            this.javaClass.simpleName
        )
    }

    /**
     * Returns the stored height when present; otherwise writes DEFAULT_HEIGHT_CMS into the profile
     * and returns it.
     */
    private fun getCurrentHeight(): Float {
        onboardingViewModel?.userProfile?.height?.let {
            return it
        }
        onboardingViewModel?.userProfile?.height = DEFAULT_HEIGHT_CMS.toFloat()
        return onboardingViewModel?.userProfile!!.height!!
    }
}
