/*
 * Shows the home dashboard as a pull-to-refresh list and keeps it filled from view model data.
 * Once the view is laid out it requests the user profile. On each resume or refresh it observes
 * that profile, saves a few profile values to preferences, and asks DashboardViewModel for home
 * content. Each list emission is passed to a DashboardAdapter that is created on first use. That
 * adapter gets listener objects from the private factory methods, which turn taps into activity
 * launches, a tab switch or a local broadcast. DashboardViewModel belongs to the host activity and
 * outlives this view, while UserProfileViewModel belongs to this fragment.
 */
package com.caltabex.hint.home.dashboard.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brandongogetap.stickyheaders.StickyLayoutManager
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Preferences.setPrefValue
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.Utils.presentOnboardingPaywall
import com.caltabex.hint.common.Utils.shouldShowOnboardingPaywall
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.common.ui.CustomWebViewActivity
import com.caltabex.hint.dietsummary.ui.DietSummaryActivity
import com.caltabex.hint.guardrail.GuardrailOverlayFragment
import com.caltabex.hint.home.dashboard.ui.articles.ArticlesCollectionActivity
import com.caltabex.hint.home.dashboard.ui.articles.ArticlesListActivity
import com.caltabex.hint.home.dashboard.ui.articles.IArticleItemListener
import com.caltabex.hint.home.dashboard.ui.common.ISectionHeaderListener
import com.caltabex.hint.home.dashboard.ui.common.SectionHeader
import com.caltabex.hint.home.dashboard.ui.explore.IExploreMoreButtonListener
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallType
import com.caltabex.hint.home.dashboard.ui.plans.InstantPlansActivity
import com.caltabex.hint.home.dashboard.ui.postOnboard.PostOnboardSummaryListener
import com.caltabex.hint.home.dashboard.ui.quickActions.IQuickActionListener
import com.caltabex.hint.home.dashboard.ui.quickActions.QuickActionListItem
import com.caltabex.hint.home.dashboard.ui.quickActions.QuickActionTypes
import com.caltabex.hint.home.dashboard.ui.recipes.create.CreateRecipeActivity
import com.caltabex.hint.home.dashboard.ui.today.TodaySectionHandler
import com.caltabex.hint.home.dashboard.ui.usersection.UserInfoSectionHandler
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.home.ui.INavigateToTabListener
import com.caltabex.hint.log.landing.ui.LogLandingActivity
import com.caltabex.hint.log.landing.ui.details.FoodDetailsActivity
import com.caltabex.hint.log.landing.ui.details.model.FoodDetailsCartModel
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.suggestions.SuggestionDetailsClickedListener
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel
import com.caltabex.hint.mealsummary.ui.MealSummaryActivity
import com.caltabex.hint.questionnaire.survey.SurveyConditionsValidationManager
import com.caltabex.hint.questionnaire.survey.SurveyConditionsValidationManager.shouldLaunchSeekSurvey
import com.caltabex.hint.questionnaire.survey.ui.fragments.SeekSurveyIntroFragment
import com.caltabex.hint.user.ui.UserNotificationsActivity
import com.caltabex.hint.user.ui.UserProfileActivity
import com.caltabex.hint.user.ui.goals.UserGoalsActivity
import com.caltabex.hint.user.ui.model.UserProfileViewModel
import com.caltabex.hint.watersummary.ui.WaterSummaryActivity
import com.caltabex.hint.workoutssummary.ui.WorkoutsSummaryActivity
import com.google.gson.Gson

/**
 * Receives pull-to-refresh callbacks through onRefresh. It also acts as a guardrail overlay
 * listener, whose dismiss callback does nothing here.
 */
class DashboardFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener,
    GuardrailOverlayFragment.GuardrailOverlayFragmentListener {

    /**
     * Stays null until the first list emission for the current view. onDestroyView clears it, so a
     * recreated view builds a new adapter bound to its new RecyclerView.
     */
    private var dashboardAdapter: DashboardAdapter? = null
    /**
     * Obtained from the activity's ViewModelProvider, so this instance and its flags survive when
     * this fragment's view is recreated.
     */
    internal var dashboardViewModel: DashboardViewModel? = null
    internal var userProfileViewModel: UserProfileViewModel? = null
    /**
     * Only read and cleared in the list observer: when true, the next list emission consumes it
     * and asks for the food log popup one second later.
     */
    private var launchLoginFlow = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning here leaves both view models null and registers no observers, so later ?.
        // calls such as those in fetchHomeContent and onRefresh do nothing.
        if (activity?.isFinishing == true) return

        // This provider is keyed on the fragment, so profile data is kept per fragment instance,
        // unlike the dashboard data below.
        userProfileViewModel = ViewModelProvider(this).get(UserProfileViewModel::class.java)
        dashboardViewModel =
            ViewModelProvider(requireActivity()).get(DashboardViewModel::class.java)

        // Pull-to-refresh gestures now reach onRefresh, which reloads home content the same way
        // onResume does.
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_dashboard__refresh_layout)
            .setOnRefreshListener(this)

        // Posting defers the profile request until the view is attached. The activity may have
        // finished or been destroyed by then, hence the checks before requireContext.
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_dashboard__refresh_layout)
            .post {
                if (activity != null &&
                    activity?.isFinishing == false &&
                    activity?.isDestroyed == false &&
                    context != null
                ) {
                    // The block only runs when runIfAuthenticated supplies a value, which is
                    // passed straight to the profile request. Its result arrives through
                    // userProfileResponse, which fetchHomeContent observes.
                    runIfAuthenticated {
                        userProfileViewModel?.getUserProfile(it, requireContext())
                    }
                }
            }

        // Only non-null errors are handled: they stop the refresh spinner and are logged under
        // this fragment's class name.
        dashboardViewModel?.errorLiveData?.observe(viewLifecycleOwner) {
            it?.let {
                requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_dashboard__refresh_layout)
                    .isRefreshing = false
                CommonEventsTracker.logCustomErrorEvent(
                    requireContext(),
                    this.javaClass.simpleName,
                    it
                )
            }
        }

        // Observed with viewLifecycleOwner, so emissions stop when the view is destroyed and
        // resume for a new view.
        dashboardViewModel?.dashboardDataListLiveData?.observe(viewLifecycleOwner) {
            it?.let { dashboardData ->
                requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_dashboard__refresh_layout)
                    .isRefreshing = false
                // The adapter and sticky layout manager are built on the first emission per view;
                // later emissions just swap the items, keeping scroll position and the sticky
                // headers bound to the same adapter.
                if (dashboardAdapter == null) {
                    // Each section gets its own listener from the factories below, so the adapter
                    // holds no reference to the fragment beyond them.
                    dashboardAdapter = DashboardAdapter(
                        getUserInfoSectionHandler(),
                        getTodayInfoSectionHandler(),
                        getArticlesInfoSelectionHandler(),
                        getQuickActionListener(),
                        getRecipeSuggestionsClickedHandler(),
                        getPostOnboardSummaryContinueClickedHandler(),
                        getSectionHeaderListener(),
                        getExploreMoreButtonListener()
                    )
                    requireView().findViewById<RecyclerView>(R.id.fragment_dashboard_list)
                        .adapter = dashboardAdapter
                    // The sticky manager needs the adapter to know which items are headers, so it
                    // can only be built after the adapter exists.
                    val stickyheaders = StickyLayoutManager(requireContext(), dashboardAdapter)
                    stickyheaders.elevateHeaders(true)
                    requireView().findViewById<RecyclerView>(R.id.fragment_dashboard_list)
                        .layoutManager = stickyheaders
                }
                // Runs on every emission, including the first, replacing the adapter's items with
                // the latest list.
                dashboardAdapter?.setItem(dashboardData.items)

                // A one-shot flag on the activity-scoped view model: clearing it means later
                // refreshes and recreated views skip the animation until something sets it true
                // again.
                if (dashboardViewModel?.runDashboardLayoutAnimations == true) {
                    Utils.runLayoutAnimations(
                        requireView().findViewById(
                            R.id.fragment_dashboard_list
                        )
                    )
                    dashboardViewModel?.runDashboardLayoutAnimations = false
                }

                // Cleared before posting so a second emission within the one-second delay cannot
                // schedule the popup twice.
                if (launchLoginFlow) {
                    launchLoginFlow = false

                    requireView().findViewById<RecyclerView>(R.id.fragment_dashboard_list)
                        .postDelayed(
                            {
                                dashboardViewModel?.showFoodLogPopupLiveData?.value = true
                            },
                            1000
                        )
                }
            }
        }
    }

    /**
     * Opens the articles collection. It does nothing when the fragment has no activity.
     */
    private fun getExploreMoreButtonListener(): IExploreMoreButtonListener {
        return object : IExploreMoreButtonListener {
            override fun onExploreMoreButtonClicked() {
                activity?.let { baseActivity ->
                    ArticlesCollectionActivity.launchActivity(baseActivity)
                }
            }
        }
    }

    private fun getSectionHeaderListener(): ISectionHeaderListener {
        return object : ISectionHeaderListener {
            /**
             * Only the header's name is passed on to the articles list; the position is not used.
             */
            override fun onSectionHeaderActionLabelClicked(model: SectionHeader, position: Int) {
                if (activity != null) {
                    ArticlesListActivity.launchActivity(activity!!, model.headerName)
                }
            }
        }
    }

    private fun getPostOnboardSummaryContinueClickedHandler(): PostOnboardSummaryListener {
        return object : PostOnboardSummaryListener {
            override fun onPostOnboardSummaryClickedContinue() {
                // Whether or not the paywall is shown, the broadcast below is always sent after a
                // continue tap.
                if (shouldShowOnboardingPaywall()) {
                    presentOnboardingPaywall(requireContext(), PaywallType.Pro, true)
                } else {
                    Log.d(
                        "PostOnboardSummary",
                        "Not showing paywall as `shouldShowOnboardingPaywall` is false"
                    )
                }

                Log.d(
                    "PostOnboardSummary",
                    "Broadcasting `POST_ONBOARDING_SUMMARY_SHOWN` notification"
                )
                // Sent through LocalBroadcastManager, so only receivers in this app's process
                // registered for this action string receive it.
                LocalBroadcastManager.getInstance(requireContext())
                    .sendBroadcast(Intent("POST_ONBOARDING_SUMMARY_SHOWN"))
            }
        }
    }

    private fun getQuickActionListener(): IQuickActionListener {
        return object : IQuickActionListener {
            override fun onQuickActionClicked(
                item: QuickActionListItem,
                position: Int
            ) {
                // Most branches check activity before calling requireContext, which would throw if
                // the fragment were detached. MY_RECIPES relies on safe casts instead, and the
                // fallback branch has no check.
                when (item.type) {
                    QuickActionTypes.PRO_WORKOUTS -> {
                        if (activity != null) {
                            LogLandingActivity.launchProWorkoutActivity(requireContext())
                        }
                    }
                    QuickActionTypes.DIET_SUMMARY -> {
                        if (activity != null) {
                            startActivity(
                                Intent(
                                    requireContext(),
                                    DietSummaryActivity::class.java
                                )
                            )
                        }
                    }
                    QuickActionTypes.EDIT_GOALS -> {
                        if (activity != null) {
                            UserGoalsActivity.launchActivity(requireContext(), true)
                        }
                    }
                    QuickActionTypes.INSTANT_PLANS -> {
                        if (activity != null) {
                            startActivity(
                                Intent(
                                    requireContext(),
                                    InstantPlansActivity::class.java
                                )
                            )
                        }
                    }
                    QuickActionTypes.ADD_RECIPES ->
                        if (activity != null) {
                            CreateRecipeActivity.launchActivity(requireContext())
                        }
                    // Sets the search tab index only when the host is HomeActivity, then switches
                    // tabs only when it implements INavigateToTabListener. Either step can run
                    // without the other.
                    QuickActionTypes.MY_RECIPES -> {
                        (activity as? HomeActivity)?.searchDefaultTab = 2

                        if (activity is INavigateToTabListener) {
                            (activity as INavigateToTabListener).navigateToTab(
                                "Search_Fragment_Tag"
                            )
                        }
                    }
                    else -> {
                        // Any type without a branch above is shown to the user by name in a short
                        // toast.
                        Toast.makeText(
                            requireContext(),
                            "Clicked unsupported quick action: ${item.type}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    private fun getRecipeSuggestionsClickedHandler(): SuggestionDetailsClickedListener {
        return object : SuggestionDetailsClickedListener {
            override fun mealDetailsClicked(
                mealId: Long,
                clickedView: View,
                imageUrl: String,
                foodTitle: String
            ) {
                // Meal details are not handled on the dashboard.
            }

            override fun recipeDetailsClicked(
                recipeSuggestionUiModel: RecipeSuggestionUiModel,
                clickedView: View,
                imageUrl: String,
                foodTitle: String,
                mealType: MealType?
            ) {
                activity?.let {
                    // Wraps the tapped suggestion in a cart model and launches food details with
                    // the tapped view, image URL and title.
                    val model = FoodDetailsCartModel(recipeSuggestionUiModel, null, false)
                    FoodDetailsActivity.launchFoodDetails(
                        it,
                        model,
                        clickedView,
                        imageUrl,
                        foodTitle
                    )
                }
            }
        }
    }

    private fun getArticlesInfoSelectionHandler(): IArticleItemListener {
        return object : IArticleItemListener {
            override fun onArticleClicked(articleUrl: String, title: String) {
                // Opens the article URL with its title in the in-app web view. Unlike other
                // handlers, it has no activity check before requireContext.
                CustomWebViewActivity.launchActivity(requireContext(), articleUrl, title)
            }
        }
    }

    private fun getUserInfoSectionHandler(): UserInfoSectionHandler {
        return object :
            UserInfoSectionHandler {
            override fun onNotificationClicked() {
                // Each user and today handler ignores the tap while the activity is finishing.
                if (activity?.isFinishing == true) return
                UserNotificationsActivity.launchActivity(requireContext())
            }

            override fun onUserProfileImageClicked() {
                if (activity?.isFinishing == true) return
                UserProfileActivity.launchActivity(requireContext())
            }
        }
    }

    private fun getTodayInfoSectionHandler(): TodaySectionHandler {
        return object : TodaySectionHandler {
            override fun launchDietSummary() {
                if (activity?.isFinishing == true) return
                // The diet summary launch is logged with SurveyConditionsValidationManager before
                // the activity starts.
                SurveyConditionsValidationManager.logDietSummaryLaunch()
                startActivity(Intent(requireContext(), DietSummaryActivity::class.java))
            }

            override fun launchWaterSummary() {
                if (activity?.isFinishing == true) return
                WaterSummaryActivity.launchActivity(requireContext())
            }

            override fun launchMealSummary(mealType: MealType) {
                if (activity?.isFinishing == true) return
                MealSummaryActivity.launchActivity(requireContext(), mealType)
            }

            override fun launchWorkoutsSummary() {
                if (activity?.isFinishing == true) return
                WorkoutsSummaryActivity.launchActivity(requireContext())
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d("DashboardFragment", "onResume: fetchHomeContent")
        // Runs on every resume, including the first after onViewCreated, so returning from any
        // launched activity reloads the dashboard.
        fetchHomeContent()

        // The survey is shown five seconds later only if, at that moment, the activity is still
        // alive and this fragment is still resumed. Leaving the screen within the delay cancels
        // it.
        if (shouldLaunchSeekSurvey()) {
            requireView().findViewById<RecyclerView>(R.id.fragment_dashboard_list).postDelayed({
                if (activity != null &&
                    requireActivity().isDestroyed == false &&
                    requireActivity().isFinishing == false && isResumed
                ) {
                    // Using childFragmentManager ties the dialog to this fragment rather than to
                    // the activity.
                    SeekSurveyIntroFragment().show(childFragmentManager, null)
                }
            }, 5000)
        }

        // Both analytics events are logged on every resume, not only the first.
        CommonEventsTracker.logCustomEvent(requireContext(), "home_screen_viewed")
        CommonEventsTracker.logScreenViewEvent(
            requireContext(),
            activity?.javaClass?.simpleName,
            this.javaClass.simpleName
        )
    }

    /**
     * Does the same work as the fetch in onResume, without the survey or analytics steps.
     */
    override fun onRefresh() {
        Log.d("DashboardFragment", "onRefresh: fetchHomeContent")
        fetchHomeContent()
    }

    private fun fetchHomeContent() {
        // Stopping here avoids registering an observer and touching preferences for an activity
        // that is going away.
        if (activity?.isFinishing == true) return
        // Once we finish fetching the profile data, we fetch the rest of the home content
        userProfileViewModel?.userProfileResponse?.observe(viewLifecycleOwner) { user ->
            user?.let { userProfile ->
                setPrefValue(requireContext(), "USER_IMAGE_URL", userProfile.imageUrl ?: "")
                // Missing values become empty strings, so the stored JSON always has these three
                // keys, for example {"age":"30","bmi":"22.5","gender":""} when gender is null.
                val userProfileInfo = hashMapOf<String, String>()
                userProfileInfo["age"] = userProfile.age ?: ""
                userProfileInfo["bmi"] = userProfile.bmi ?: ""
                userProfileInfo["gender"] = userProfile.gender ?: ""
                val gson = Gson()
                val json = gson.toJson(userProfileInfo)
                setPrefValue(requireContext(), "USER_PROFILE_INFO", json)

                // Interests and health conditions are joined into one comma string: interests [a,
                // b] with conditions [c] give "a,b,c", only conditions [c] give "c", and neither
                // leaves null.
                var userInterestAndHealth: String? = null
                userProfile.interests?.let {
                    userInterestAndHealth = it.joinToString(",")
                }

                userProfile.healthConditions?.let {
                    val healthString = it.joinToString(",")
                    userInterestAndHealth =
                        if (userInterestAndHealth != null) "$userInterestAndHealth,$healthString" else healthString
                }

                // The spinner is turned on before the request and turned off by the list or error
                // observer in onViewCreated.
                runIfAuthenticated {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_dashboard__refresh_layout).isRefreshing =
                        true
                    // user and userProfile are the same object, so these fields come from the
                    // profile just saved above.
                    dashboardViewModel?.fetchHomeContent(
                        it,
                        user.gender,
                        user.caloriesPerDayGoal,
                        user.dietPreference,
                        userInterestAndHealth
                    )
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the adapter with the old view, so the next list emission builds a new adapter and
        // layout manager for the new RecyclerView.
        dashboardAdapter = null
    }

    /**
     * Required by the guardrail listener interface. Dismissal changes nothing on the dashboard.
     */
    override fun onGuardrailDismissed() {
    }
}
