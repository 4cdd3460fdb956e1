/*
 * Shows the plan marketplace list, with a spinner until data or an error arrives. The user profile
 * comes from the activity-scoped UserProfileViewModel. Its first non-null value may open the meal
 * preferences dialog or the one-time intro sheet, and then starts the plan fetch with the
 * profile's gender, diet and calorie goal. Results from the fragment's own
 * PlansMarketPlaceViewModel fill a RecyclerView. Both error streams hide the spinner and show a
 * generic toast. Taps on a plan go to PlanDetailsActivity through the listener callback.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.home.dashboard.ui.plans.market.server.model.IPlanMarketPlaceListener
import com.caltabex.hint.user.ui.UserMealPreferencesFragment
import com.caltabex.hint.user.ui.model.UserProfileViewModel

class PlansMarketFragment : Fragment(), IPlanMarketPlaceListener {

    private var plansMarketPlaceViewModel: PlansMarketPlaceViewModel? = null

    override fun onResume() {
        super.onResume()

        CommonEventsTracker.logScreenViewEvent(
            requireContext(), activity?.javaClass?.simpleName, javaClass.simpleName
        )
        CommonEventsTracker.logCustomEvent(requireContext(), "store_screen_viewed")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_plans_market_place, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        plansMarketPlaceViewModel = ViewModelProvider(this).get(PlansMarketPlaceViewModel::class.java)
        // Each non-null emission builds a new adapter and layout manager. A null value is ignored,
        // so the spinner stays up.
        plansMarketPlaceViewModel?.dataListLiveData?.observe(viewLifecycleOwner, {

            if (it != null) {

                requireView().findViewById<ProgressBar>(R.id.fragment_plans_market_loading).visibility = View.GONE

                requireView().findViewById<RecyclerView>(R.id.fragment_plans_market_list_view).layoutManager = LinearLayoutManager(requireContext())
                val adapter = PlansMarketPlaceAdapter(this)
                requireView().findViewById<RecyclerView>(R.id.fragment_plans_market_list_view).adapter = adapter
                adapter.items = it.items
            }
        })
        plansMarketPlaceViewModel?.dataListErrorLiveData?.observe(viewLifecycleOwner, {

            CommonEventsTracker.logCustomErrorEvent(requireContext(), javaClass.simpleName, it)

            requireView().findViewById<ProgressBar>(R.id.fragment_plans_market_loading).visibility = View.GONE

            Toast.makeText(requireContext(), R.string.generic_error, Toast.LENGTH_SHORT).show()
        })

        // The result observers are registered before loading starts, so a fast reply is not
        // missed.
        requireView().findViewById<ProgressBar>(R.id.fragment_plans_market_loading).visibility = View.VISIBLE

        checkMealPreferences()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun checkMealPreferences() {

        // Get user info
        val viewModel = ViewModelProvider(requireActivity()).get(UserProfileViewModel::class.java)
        // The block's argument is passed as the first argument to getUserProfile.
        runIfAuthenticated {

            viewModel.getUserProfile(it, requireContext())
        }
        // Because the view model belongs to the activity, a profile already loaded earlier is
        // delivered as soon as this observer attaches.
        viewModel.userProfileResponse.observe(viewLifecycleOwner, { profileInfo ->

            if (profileInfo != null) {

                // A missing diet opens the preferences dialog, but the code still goes on to the
                // intro check and the plan fetch below.
                if (profileInfo.dietPreference.isNullOrEmpty()) {

                    // Stop listening
                    viewModel.userProfileResponse.removeObservers(viewLifecycleOwner)

                    // The dialog is shown only while the fragment is attached and visible and the
                    // activity is not finishing.
                    if (isAdded && isVisible && !requireActivity().isFinishing) {

                        val dialog = UserMealPreferencesFragment.newInstance()
                        dialog.show(childFragmentManager, null)
                    }
                }

                // The flag is saved before the visibility check, so the intro is offered at most
                // once, even if it is skipped here.
                if (!Preferences.isHintStoreIntroShown(requireContext())) {

                    Preferences.setHintStoreIntroShown(requireContext())
                    if (isAdded && isVisible && !requireActivity().isFinishing) {

                        val fragment: DialogFragment = PlansMarketIntroFragment()
                        fragment.show(childFragmentManager, null)
                    }
                }

                // Stop listening
                viewModel.userProfileResponse.removeObservers(viewLifecycleOwner)

                // The fetch runs only after a non-null profile, and observers are removed first so
                // a later profile update does not start it again. A null diet is sent as
                // "vegetarian".
                runIfAuthenticated {

                    plansMarketPlaceViewModel?.fetchPlansMarketPlaceData(it, profileInfo.gender, profileInfo.dietPreference
                        ?: "vegetarian", profileInfo.caloriesPerDayGoal)
                }
            }
        })
        // This also runs for a null error. In that case it skips logging but still hides the
        // spinner and shows the toast.
        viewModel.userProfileErrorLiveData.observe(viewLifecycleOwner, {

            if (it != null) {

                CommonEventsTracker.logCustomErrorEvent(requireContext(), javaClass.simpleName, it)
            }

            requireView().findViewById<ProgressBar>(R.id.fragment_plans_market_loading).visibility = View.GONE

            Toast.makeText(requireContext(), R.string.generic_error, Toast.LENGTH_SHORT).show()
        })
    }

    override fun onPlanDetailsClicked(
        planId: String,
        clickedView: View,
        imageUrl: String,
        planTitle: String,
        planDesc: String,
        tag: String
    ) {

        // Forwards the tapped view and plan fields so the details screen can use the shared view
        // for its launch.
        PlanDetailsActivity.launchPlanDetails(requireActivity(), clickedView, planId, imageUrl, planTitle, planDesc, tag)
    }

    companion object {

        fun newInstance(): PlansMarketFragment {

            return PlansMarketFragment()
        }
    }
}
