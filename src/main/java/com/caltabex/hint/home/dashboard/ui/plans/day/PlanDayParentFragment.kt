/*
 * Shows the days of the active plan as pager pages with date tabs, and drives loading, errors and
 * plan ending through PlanDayViewModel. On view creation it registers its LiveData observers, then
 * asks the view model to fetch the plan for currentChosenDate once the user is authenticated. Each
 * plan emission rebuilds the day list, the adapter, the tab mediator and the page callback, then
 * jumps to today's page. Selecting a page writes that date back to the view model, and later
 * fetches use it. Error and deactivation results hide the spinner, and some of them send a local
 * "PLAN_DEACTIVATED" broadcast.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.widget.ViewPager2
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.home.dashboard.ui.plans.ActivePlanInfo
import com.caltabex.hint.home.dashboard.ui.plans.day.info.PlanDayDosDontsBottomSheet
import com.caltabex.hint.home.dashboard.ui.plans.day.info.PlanDayFAQBottomSheet
import com.caltabex.hint.home.dashboard.ui.plans.day.info.PlanDayTipsBottomSheet
import com.caltabex.hint.home.dashboard.ui.plans.day.model.CalendarDay
import com.caltabex.hint.home.dashboard.ui.plans.market.PlansMarketFragment
import com.caltabex.hint.home.dashboard.ui.plans.market.PlansSubscribedIntroFragment
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager
import com.caltabex.hint.tracking.TrackingEventParamKey
import com.google.android.material.tabs.TabLayoutMediator
import java.util.ArrayList
import java.util.Calendar

/**
 * Shows the plan day screen: one tab per reachable plan day in a ViewPager2, plus the plan
 * options menu.
 */
class PlanDayParentFragment : Fragment() {

  companion object {
    fun newInstance(): PlanDayParentFragment {
      return PlanDayParentFragment()
    }
  }

  /**
   * Holds currentChosenDate, which is shared by the page callback, the first fetch and the refresh
   * that runs after the intro closes.
   */
  var viewModel: PlanDayViewModel? = null

  /**
   * Kept so the next plan emission can detach the old mediator before a new one is attached to the
   * same TabLayout.
   */
  private var tabLayoutMediator: TabLayoutMediator? = null

  /**
   * Kept so it can be unregistered before the next emission registers another one. Otherwise the
   * stale callbacks, each holding an older calendarDays list, would keep firing.
   */
  private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null

  override fun onResume() {
    super.onResume()
    CommonEventsTracker.logScreenViewEvent(
      requireContext(),
      activity?.javaClass?.simpleName, javaClass.simpleName
    )
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    setHasOptionsMenu(true)
    return inflater.inflate(
      R.layout.fragment_plan_day_parent, container,
      false
    )
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    viewModel = ViewModelProvider(this).get(PlanDayViewModel::class.java)
    // The spinner stays visible until a plan, an error or a deactivation result hides it.
    requireView().findViewById<ProgressBar>(R.id.plan_day_loading).visibility = View.VISIBLE
    // The observer runs on every non-null emission, and each run rebuilds the whole pager and tab
    // setup from scratch.
    viewModel?.planDayUiModelLiveData?.observe(viewLifecycleOwner) {
      it?.let {
        // The menu button only gets a click listener once plan data exists, so before that it does
        // nothing.
        setUpOptionsMenu()
        CommonEventsTracker.logCustomEvent(
          requireContext(), "user_plan_screen_viewed",
          mapOf(
            TrackingEventParamKey.PLAN_ID.value to it.planDayUiModel.planId,
            TrackingEventParamKey.PLAN_NAME.value to it.planDayUiModel.planName,
            TrackingEventParamKey.DAY.value to it.planDayUiModel.planDayNumber.toString(),
            TrackingEventParamKey.START_DATE.value to (it.planStartDateString ?: "")
          )
        )
        requireView().findViewById<TextView>(R.id.fragment_plan_day_title).text =
          it.planDayUiModel.planName
        val planDayPagerAdapter = PlanDayPagerAdapter(this)
        // Keeps two pages on each side of the current page alive.
        requireView().findViewById<ViewPager2>(R.id.view_pager).offscreenPageLimit = 2
        requireView().findViewById<ViewPager2>(R.id.view_pager).adapter = planDayPagerAdapter
        val calendarDays = ArrayList<CalendarDay>()
        // Starts at the plan start date and moves forward one day for each tab.
        val cal = Calendar.getInstance().apply {
          time = Utils.getPlanStartDateInMs(it.planStartDateString)
        }
        // Covers the days from the start through today, plus a remote-config count of future days.
        // For example, day 3 with 2 future days gives 3 - 1 + 2 = 4, and the inclusive loop below
        // then makes 5 tabs.
        val totalNumberOfDays =
          it.planDayUiModel.planDayNumber - 1 + FirebaseRemoteConfigManager.getNumberOfUserPlanFutureDays()
        // If the count is negative, the loop is skipped and the adapter gets an empty list.
        if (totalNumberOfDays >= 0) {
          for (index in 0..totalNumberOfDays) {
            val calendarDay = CalendarDay(
              cal.get(Calendar.YEAR),
              cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)
            )
            calendarDays.add(calendarDay)
            cal.add(Calendar.DATE, 1)
          }
        }
        planDayPagerAdapter.setTabs(calendarDays)
        tabLayoutMediator?.detach()
        tabLayoutMediator = TabLayoutMediator(
          requireView().findViewById(R.id.header_tab_layout),
          requireView().findViewById(
            R.id.view_pager
          ),
          TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            val v =
              LayoutInflater.from(requireContext()).inflate(R.layout.tab_layout_custom, null)
            val tabHeading = v.findViewById<TextView>(R.id.tab_heading)
            val tabSubHeading = v.findViewById<TextView>(R.id.tab_sub_heading)
            tabHeading.text =
              Utils.getPlanDateString(requireContext(), calendarDays[position].time)
            tabSubHeading.text = getString(R.string.plan_day_date) + " " + (position + 1)
            tab.customView = v
          }
        )
        tabLayoutMediator?.attach()
        pageChangeCallback?.let { cb ->
          requireView().findViewById<ViewPager2>(R.id.view_pager).unregisterOnPageChangeCallback(cb)
        }
        requireView().findViewById<ViewPager2>(R.id.view_pager).registerOnPageChangeCallback(
          object : ViewPager2.OnPageChangeCallback() {

            /**
             * Stores the selected tab's date as the chosen date
             */
            override fun onPageSelected(position: Int) {
              // Later fetches read this date, such as the refresh that runs when the intro closes.
              viewModel?.currentChosenDate = calendarDays[position].time
              super.onPageSelected(position)
            }
          }.also { cb -> pageChangeCallback = cb }
        )
        requireView().findViewById<ProgressBar>(R.id.plan_day_loading).visibility = View.GONE
        // Converts the 1-based plan day into a 0-based page index, so day 3 becomes page 2. The
        // callback is registered first so that it sees this page change.
        requireView().findViewById<ViewPager2>(R.id.view_pager)
          .setCurrentItem(it.planDayUiModel.planDayNumber - 1)
        // Show the plan start intro if it wasn't shown yet.
        if (!Preferences.isPlanStartIntroShown(requireContext())) {
          // The intro is shown only while the preference says it has not been shown yet. Closing
          // it fetches the plan again for whichever date is then chosen.
          PlansSubscribedIntroFragment.launchPicker(
            requireContext(),
            viewModel?.planDayUiModelLiveData?.value?.planDayUiModel?.planId!!
          ).run {
            show(this@PlanDayParentFragment.childFragmentManager, null)
            setOnDismissListener {
              // Refresh the plan data for the chosen day
              this@PlanDayParentFragment.runIfAuthenticated {
                this@PlanDayParentFragment.viewModel?.fetchPlanForDay(
                  this@PlanDayParentFragment.viewModel?.currentChosenDate!!, it
                )
              }
            }
          }
        }
      }
    }
    viewModel?.initObservers(viewLifecycleOwner)
    viewModel?.planDayErrorLiveData?.observe(viewLifecycleOwner) { errorCode ->
      errorCode?.let { code ->
        CommonEventsTracker.logCustomErrorEvent(
          requireContext(),
          javaClass.simpleName, code.toString()
        )
        Toast.makeText(requireContext(), R.string.generic_error, Toast.LENGTH_SHORT).show()
        requireView().findViewById<ProgressBar>(R.id.plan_day_loading).visibility = View.GONE
        // A 404 is treated as the plan no longer existing, so listeners are told the plan was
        // deactivated.
        if (code == 404) {
          LocalBroadcastManager.getInstance(requireContext())
            .sendBroadcast(Intent("PLAN_DEACTIVATED"))
        }
      }
    }
    // This is the first load. It needs currentChosenDate to be set already in the view model.
    runIfAuthenticated { token ->
      viewModel?.fetchPlanForDay(viewModel?.currentChosenDate!!, token)
    }
    // True clears the cached active plan and sends the broadcast. False only hides the spinner.
    viewModel?.deactivatePlanLiveData?.observe(viewLifecycleOwner) { planDeactivated ->
      planDeactivated?.let {
        requireView().findViewById<ProgressBar>(R.id.plan_day_loading).visibility = View.GONE
        if (planDeactivated) {
          ActivePlanInfo.setActivePlanAvailable(null)
          LocalBroadcastManager.getInstance(requireContext())
            .sendBroadcast(Intent("PLAN_DEACTIVATED"))
        }
      }
    }
    viewModel?.deactivatePlanErrorLiveData?.observe(viewLifecycleOwner) {
      it?.let {
        Toast.makeText(requireContext(), R.string.generic_error, Toast.LENGTH_SHORT).show()
        requireView().findViewById<ProgressBar>(R.id.plan_day_loading).visibility = View.GONE
      }
    }
  }

  /**
   * Sets up the options menu in the plan day page
   */
  private fun setUpOptionsMenu() {
    // A new PopupMenu is built on each click.
    requireView().findViewById<ImageView>(R.id.fragment_plan_day_menu).setOnClickListener {
      PopupMenu(requireContext(), it).apply {
        menuInflater.inflate(R.menu.plan_day_popup_menu, this.menu)
        setOnMenuItemClickListener { item ->
          when (item.itemId) {
            R.id.plan_day_dos_and_donts -> {
              // The bottom sheet opens only when a plan id has loaded; otherwise the tap is
              // consumed silently.
              viewModel?.planDayUiModelLiveData?.value?.planDayUiModel?.planId?.run {
                PlanDayDosDontsBottomSheet.newInstance(this).show(childFragmentManager, null)
              }
              true
            }
            // Only the positive button ends the plan. The spinner is shown while the request runs
            // and is hidden again by the deactivation observers.
            R.id.plan_day_end_plan -> {
              val dialog = AlertDialog.Builder(requireContext(), R.style.MyDialogTheme)
              dialog.setMessage(R.string.are_you_sure_plan_cancel_message)
              dialog.setTitle(R.string.are_you_sure_plan_cancel)
              dialog.setCancelable(true)
              dialog.setNegativeButton(R.string.lbl_cancel) { dialogInterface, _ ->
                dialogInterface?.run {
                  dismiss()
                }
              }
              dialog.setPositiveButton(R.string.lbl_end_plan) { dialogInterface, _ ->
                this@PlanDayParentFragment.runIfAuthenticated {
                  viewModel?.deactivateActivePlan(it)
                  requireView().findViewById<ProgressBar>(R.id.plan_day_loading).visibility =
                    View.VISIBLE
                }
                dialogInterface.dismiss()
              }
              dialog.show()
              true
            }
            R.id.plan_day_market -> {
              // The market screen is added on top, in the container that holds this fragment's
              // view, rather than replacing it. It is put on the back stack so Back returns here.
              val containerID = (requireView().parent as ViewGroup).id
              val equipmentFragment = PlansMarketFragment.newInstance()
              parentFragmentManager.beginTransaction().add(
                containerID,
                equipmentFragment,
                "Market_Fragment_Tag"
              ).addToBackStack("Market_Fragment_Tag")
                .commit()
              true
            }
            R.id.plan_day_tips -> {
              viewModel?.planDayUiModelLiveData?.value?.planDayUiModel?.planId?.run {
                PlanDayTipsBottomSheet.newInstance(this).show(childFragmentManager, null)
              }
              true
            }
            R.id.plan_day_faqs -> {
              viewModel?.planDayUiModelLiveData?.value?.planDayUiModel?.planId?.run {
                PlanDayFAQBottomSheet.newInstance(this).show(childFragmentManager, null)
              }
              true
            }
            else -> {
              // Ids this menu does not handle are reported as not consumed.
              false
            }
          }
        }
        show()
      }
    }
  }
}
