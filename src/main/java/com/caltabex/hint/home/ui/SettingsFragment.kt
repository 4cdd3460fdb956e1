/*
 * Shows the settings screen: each row in the inflated layout opens its own activity, the app
 * version label is filled from the package manager, and each resume logs a screen-view event. The
 * activity-scoped DashboardViewModel carries a one-shot flag that decides whether the rows pop in
 * with a scale animation. The flag is cleared the first time the view is built, so later view
 * re-creations under the same activity show the rows without animating. Lookups go through
 * requireView(), so setAppVersion and animateIn must run only after onCreateView has returned a
 * view, as onViewCreated does.
 */
package com.caltabex.hint.home.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.home.dashboard.ui.DashboardViewModel
import com.caltabex.hint.home.dashboard.ui.plans.ActivePlanInfo
import com.caltabex.hint.questionnaire.help.ui.HelpActivity
import com.caltabex.hint.share.ui.ShareActivity
import com.caltabex.hint.support.ui.SupportActivity
import com.caltabex.hint.user.ui.RemoteConfigActivity
import com.caltabex.hint.user.ui.UserAccountSettingsActivity
import com.caltabex.hint.user.ui.UserNotificationsActivity
import com.caltabex.hint.user.ui.UserProfileActivity
import com.caltabex.hint.user.ui.UserSubscriptionStatusActivity
import com.caltabex.hint.user.ui.goals.UserGoalsActivity

class SettingsFragment : Fragment() {

    override fun onResume() {
        super.onResume()

        // Fires on every resume, not only the first, so coming back from any launched activity
        // logs another screen view, tagged with the host activity and fragment class names.
        CommonEventsTracker.logScreenViewEvent(
            requireContext(), activity?.javaClass?.simpleName, this::class.java.simpleName
        )
    }

    /**
     * Inflates fragment_settings without attaching it (attachToRoot false), leaving the fragment
     * manager to add the returned view to its container.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The fragment's own view does not exist yet here, so the root may be null
        return inflater.inflate(
            R.layout.fragment_settings, view?.findViewById(
                R.id.home_activity_fragment_container
            ), false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setAppVersion()

        // Scoped to the activity, so this instance and its flag outlive this fragment's view and
        // can be shared with other fragments of the same activity.
        val dashboardViewModel =
            ViewModelProvider(requireActivity()).get(DashboardViewModel::class.java)

        // Clearing the flag before animating makes the pop-in happen once. If the view is
        // destroyed and rebuilt, for example when the tab is shown again, the flag reads false and
        // the rows appear at full size.
        if (dashboardViewModel.runSettingsLayoutAnimations) {
            dashboardViewModel.runSettingsLayoutAnimations = false
            animateIn()
        }

        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_user_profile)
            .setOnClickListener {
                UserProfileActivity.launchActivity(requireContext())
            }

        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_support)
            .setOnClickListener {
                SupportActivity.launchActivity(requireContext())
            }

        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_help)
            .setOnClickListener {
                HelpActivity.launchActivity(requireContext())
            }

        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_subscriptions)
            .setOnClickListener {
                // Read at click time, so the subscription screen gets whatever plan name
                // ActivePlanInfo holds then, not when the view was built.
                val currentPlanName = ActivePlanInfo.getActivePlanName()
                UserSubscriptionStatusActivity.launchActivity(requireContext(), currentPlanName)
            }

        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_notifications)
            .setOnClickListener {
                UserNotificationsActivity.launchActivity(requireContext())
            }

        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_user_account)
            .setOnClickListener {
                UserAccountSettingsActivity.launchActivity(requireContext())
            }

        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_goals)
            .setOnClickListener {
                UserGoalsActivity.launchActivity(requireContext())
            }

        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_user_share)
            .setOnClickListener {
                ShareActivity.launchActivity(requireContext())
            }

        // Hidden rather than given a listener; GONE also takes the row out of layout, so the rows
        // around it close the gap.
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_remote_config)
            .visibility = View.GONE
    }

    /**
     * Opens RemoteConfigActivity with the fragment's context; the view argument is not read.
     */
    private fun openRemoteConfig(view: View) {
        RemoteConfigActivity.launchActivity(requireContext())
    }

    /**
     * Writes the installed package's versionName into the appVersion label; for a versionName of
     * 1.4 the text becomes App Version 1.4, and a null versionName is printed as App Version null.
     */
    private fun setAppVersion() {
        // Guards the requireContext calls below, which throw when the fragment has no context;
        // requireView still needs the view to exist.
        if (context != null) {
            val manager = requireContext().packageManager
            // Flags 0 requests only the basic PackageInfo, which already carries versionName.
            val info = manager?.getPackageInfo(requireContext().packageName, 0)
            val version = info?.versionName
            requireView().findViewById<TextView>(R.id.appVersion).text = "App Version $version"
        }
    }

    /**
     * Pops seven rows in from nothing: each is first set to scale 0 on both axes, then animated
     * back to 1 over 500 ms with an OvershootInterpolator, which briefly grows past full size
     * before settling. All animations start in the same frame with no delay, so the rows pop
     * together; the subscriptions and remote config rows are not touched.
     */
    private fun animateIn() {
        // Scale must be set to 0 before animate(), since ViewPropertyAnimator animates from the
        // current value; without it the row already sits at 1 and nothing visible happens.
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_user_profile).scaleX =
            0f
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_user_profile).animate()
            .scaleX(1f).setInterpolator(OvershootInterpolator()).setDuration(500).start()
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_user_profile).scaleY =
            0f
        // X and Y get the same interpolator and duration, so the row grows evenly around its pivot
        // instead of stretching on one axis first.
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_user_profile).animate()
            .scaleY(1f).setInterpolator(OvershootInterpolator()).setDuration(500).start()


        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_notifications).scaleX =
            0f
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_notifications)
            .animate().scaleX(1f).setInterpolator(OvershootInterpolator()).setDuration(500).start()
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_notifications).scaleY =
            0f
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_notifications)
            .animate().scaleY(1f).setInterpolator(OvershootInterpolator()).setDuration(500)
            .start()


        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_user_share).scaleX = 0f
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_user_share).animate()
            .scaleX(1f).setInterpolator(OvershootInterpolator()).setDuration(500).start()
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_user_share).scaleY = 0f
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_user_share).animate()
            .scaleY(1f).setInterpolator(OvershootInterpolator()).setDuration(500).start()


        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_support).scaleX = 0f
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_support).animate()
            .scaleX(1f).setInterpolator(OvershootInterpolator()).setDuration(500).start()
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_support).scaleY = 0f
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_support).animate()
            .scaleY(1f).setInterpolator(OvershootInterpolator()).setDuration(500).start()


        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_user_account).scaleX =
            0f
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_user_account).animate()
            .scaleX(1f).setInterpolator(OvershootInterpolator()).setDuration(500).start()
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_user_account).scaleY =
            0f
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_user_account).animate()
            .scaleY(1f).setInterpolator(OvershootInterpolator()).setDuration(500).start()


        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_goals).scaleX = 0f
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_goals).animate()
            .scaleX(1f).setInterpolator(OvershootInterpolator()).setDuration(500).start()
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_goals).scaleY = 0f
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_goals).animate()
            .scaleY(1f).setInterpolator(OvershootInterpolator()).setDuration(500).start()


        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_help).scaleX = 0f
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_help).animate()
            .scaleX(1f).setInterpolator(OvershootInterpolator()).setDuration(500).start()
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_help).scaleY = 0f
        // Last of the rows; adding a row to the pop-in takes the same four steps, with scale set
        // to 0 for each axis and then animated to 1.
        requireView().findViewById<ConstraintLayout>(R.id.fragment_settings_help).animate()
            .scaleY(1f).setInterpolator(OvershootInterpolator()).setDuration(500).start()
    }
}
