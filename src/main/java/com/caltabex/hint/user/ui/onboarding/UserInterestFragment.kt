/*
 * Onboarding step that shows interests from remote config as chips in a flexbox-laid-out
 * RecyclerView. The adapter is given the activity-shared OnboardingViewModel, the same instance
 * UserInfoFragment edits, so both steps see one userProfile. hasAllDetailsToProceedNext blocks
 * moving on while profile interests are null or empty. The title wording depends on a "position"
 * argument read before the view is built.
 */
package com.caltabex.hint.user.ui.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager
import com.caltabex.hint.user.ui.onboarding.viewmodel.OnboardingViewModel
import com.google.android.flexbox.FlexboxLayoutManager

class UserInterestFragment : Fragment(), IMoveNextListener {

    var onboardingViewModel: OnboardingViewModel? = null

    /**
     * This is 0 by default or when the argument is absent, which selects the "Welcome back" title.
     * Any other value selects the "Hello" title and the second subtitle.
     */
    private var position = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The argument is read in onCreateView, so position is set before onViewCreated chooses
        // the title.
        arguments?.let {
            position = it.getInt("position", 0)
        }
        return inflater.inflate(R.layout.fragment_interest, container, false)
    }

    override fun hasAllDetailsToProceedNext(): Boolean {
        return if (onboardingViewModel?.userProfile?.interests.isNullOrEmpty()) {
            Toast.makeText(requireContext(), R.string.interests_error, Toast.LENGTH_SHORT).show()
            false
        } else {
            true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        onboardingViewModel = activity?.run {
            ViewModelProvider(activity as ViewModelStoreOwner).get(
                OnboardingViewModel::class.java
            )
        }

        requireView().findViewById<RecyclerView>(R.id.interests_container).run {
            layoutManager = FlexboxLayoutManager(requireContext())
            // The item list is read from remote config once, each time the view is created.
            adapter = InterestAdapter(generateItemList(), onboardingViewModel)
        }

        if (position == 0) {
            // The name comes from the shared profile, so it reflects whatever the user info step
            // stored, including null.
            requireView().findViewById<TextView>(R.id.onboarding_user_interest_title).text =
                "Welcome back ${onboardingViewModel?.userProfile?.name}!"
        } else {
            requireView().findViewById<TextView>(R.id.onboarding_user_interest_title).text =
                "Hello  ${onboardingViewModel?.userProfile?.name}!"
            requireView().findViewById<TextView>(R.id.onboarding_user_interest_sub_title).text =
                getString(R.string.interests_subtitle2)
        }
    }

    private fun generateItemList(): List<String> {
        // The list falls back to empty when remote config returns no onboarding values.
        return FirebaseRemoteConfigManager.getOnBoardingValues()?.interests ?: emptyList<String>()
    }

    override fun getTrackingLocationName(): String {
        return ""
    }
}
