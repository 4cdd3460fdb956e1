/*
 * Shows a tabbed pager of workout lists and a bottom cart panel that fills as workouts are added,
 * then submits the cart for logging. Both view models come from the activity's ViewModelProvider,
 * so other screens of the same activity see the same cart and chosen date. The cart LiveData
 * drives the panel's visibility, the ticker count and the cart list. The save button builds a
 * WorkoutsCart from the chosen date and cart contents and calls logWorkouts. The response and
 * error LiveData then hide the spinner and either show a result dialog or finish the activity.
 */
package com.caltabex.hint.log.landing.workouts.ui

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Hint
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.log.landing.DatePickerViewModel
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutsCart
import com.caltabex.hint.log.landing.workouts.ui.adapter.WorkoutSelectedListener
import com.caltabex.hint.log.landing.workouts.ui.adapter.WorkoutsAdapter
import com.caltabex.hint.log.landing.workouts.ui.details.WorkoutDetailsActivity
import com.caltabex.hint.log.landing.workouts.ui.details.WorkoutLoggedResponseFragment
import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem
import com.caltabex.hint.log.suggestions.LogSuggestionItemDecoration
import com.caltabex.hint.tracking.TrackingEventParamKey
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.robinhood.ticker.TickerUtils
import com.robinhood.ticker.TickerView

import java.util.Date

class LogWorkoutsLandingFragment : Fragment() {
    /**
     * Public and activity-scoped, so it is the same instance other fragments of the activity
     * obtain; it stays null until onViewCreated assigns it.
     */
    var workoutsLoggingViewModel: WorkoutsLoggingViewModel? = null
    private var datePickerViewModel: DatePickerViewModel? = null
    /**
     * Order matters: index 2 is the pro tab opened by setCurrentItem(2), and both the tab titles
     * and the page-change analytics read labels by pager position.
     */
    private val tabLabels = ArrayList<String>()
    private var workoutsAdapter: WorkoutsAdapter? = null

    /**
     * Colors are resolved from the application context at construction, so they are available
     * before the fragment is attached; they are the two ends of the cart background crossfade.
     */
    private val colorCommonBackground =
        ContextCompat.getColor(Hint.applicationContext, R.color.common_background_color)
    private val colorWhite = ContextCompat.getColor(Hint.applicationContext, R.color.plain_white)

    companion object {
        // The flag is stored under the key that onViewCreated reads to open the pro tab on first
        // display.
        fun newInstance(presentProWorkouts: Boolean): LogWorkoutsLandingFragment {
            val fragment = LogWorkoutsLandingFragment()
            val args = Bundle()
            args.putBoolean("presentProWorkouts", presentProWorkouts)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_workouts_log, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Cleared first because onViewCreated runs again whenever the view is recreated, and
        // adding without clearing would duplicate the four labels.
        tabLabels.clear()
        tabLabels.add(getString(R.string.recent))
        tabLabels.add(getString(R.string.free_workouts))
        tabLabels.add(getString(R.string.pro_workouts))
        tabLabels.add(getString(R.string.favourites))
        workoutsLoggingViewModel =
            ViewModelProvider(requireActivity()).get(WorkoutsLoggingViewModel::class.java)
        datePickerViewModel =
            ViewModelProvider(requireActivity()).get(DatePickerViewModel::class.java)
        val onWorkoutSelectedListener = getListener()
        workoutsAdapter = WorkoutsAdapter(onWorkoutSelectedListener)
        // Pager, analytics callback and tab mediator are set up only while the pager has no
        // adapter yet.
        if (requireView().findViewById<ViewPager2>(R.id.workouts_log_view_pager).adapter == null) {
            // -1 is ViewPager2's default offscreen limit, leaving off-screen page retention to
            // RecyclerView's own caching.
            requireView().findViewById<ViewPager2>(R.id.workouts_log_view_pager).offscreenPageLimit =
                -1
            val adapter = WorkoutsLogPagerAdapter(requireActivity())
            // Passing tabLabels keeps the page list and the tab titles built from the same four
            // entries.
            adapter.setTabs(tabLabels)
            requireView().findViewById<ViewPager2>(R.id.workouts_log_view_pager).adapter = adapter
            requireView().findViewById<ViewPager2>(R.id.workouts_log_view_pager)
                .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)
                        // The event parameter is the localized tab title, so switching to position
                        // 1 reports the free workouts string in the device language.
                        CommonEventsTracker.logCustomEvent(
                            requireContext(), "workouts_list_screen_viewed",
                            mapOf(
                                TrackingEventParamKey.WORKOUTS_LIST_TYPE.value to tabLabels[position]
                            )
                        )
                    }
                })
            // The mediator needs the pager adapter set above before attach(), and titles each tab
            // from tabLabels by position.
            TabLayoutMediator(
                requireView().findViewById<TabLayout>(R.id.workouts_log_tab_layout),
                requireView().findViewById(R.id.workouts_log_view_pager)
            ) { tab: TabLayout.Tab, position: Int -> tab.text = tabLabels[position] }.attach()
            // The null check is needed because requireArguments() throws when no bundle was set,
            // for example when the fragment was not created through newInstance.
            if (arguments != null && requireArguments().getBoolean("presentProWorkouts")) {
                requireView().findViewById<ViewPager2>(R.id.workouts_log_view_pager)
                    .setCurrentItem(2)
            }
        }
        // TickerView needs a character list to animate between values; the number list lets the
        // count roll digit by digit.
        requireView().findViewById<TickerView>(R.id.workouts_cart_items_count)
            .setCharacterLists(TickerUtils.provideNumberList())
        // An empty or null cart hides the panel and slides it 1000px down; otherwise the panel
        // slides back to 0 and shows the total.
        workoutsLoggingViewModel?.workoutsUpdatedInCartLiveData?.observe(viewLifecycleOwner) { workoutsCartItems ->
            if (workoutsCartItems == null || workoutsCartItems.isEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.workouts_cart).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.workouts_cart).animate()
                    .translationY(1000f).setDuration(500L).start()
                // This goes through the handle's click toggle only while the cart is expanded, so
                // it always leaves the cart collapsed.
                val cartDragHandle = requireView().findViewById<LinearLayout>(R.id.workouts_cart)
                    .findViewById<ImageView>(R.id.workouts_cart_drag_handle)
                if (cartDragHandle.rotationX == 0.0f) cartDragHandle.performClick()
            } else {
                // The displayed number comes from getTotalWorkoutsInCart rather than from the list
                // size.
                requireView().findViewById<TickerView>(R.id.workouts_cart_items_count).text =
                    workoutsLoggingViewModel?.getTotalWorkoutsInCart().toString()
                requireView().findViewById<TextView>(R.id.workouts_cart_items_count_lbl).text =
                    "workouts added"
                requireView().findViewById<LinearLayout>(R.id.workouts_cart).animate()
                    .translationY(0f).setDuration(500L).start()
                requireView().findViewById<LinearLayout>(R.id.workouts_cart).visibility =
                    View.VISIBLE
            }
            // Runs in both branches, so an emptied cart also empties the adapter; a null value
            // leaves the adapter's previous items in place.
            updateCartList()
        }

        // The handle's rotationX doubles as the panel state: 0 means expanded, any other value
        // means collapsed, and each click flips it.
        requireView().findViewById<LinearLayout>(R.id.workouts_cart)
            .findViewById<ImageView>(R.id.workouts_cart_drag_handle).setOnClickListener { dragHandle ->
                // A rotated handle means the cart is collapsed, so this click expands it
                if (dragHandle.rotationX != 0.0f) {
                    // The dimming overlay is only shown when there is something in the cart to
                    // look at.
                    if (workoutsLoggingViewModel?.workoutsUpdatedInCartLiveData?.value.isNullOrEmpty()) {
                        requireView().findViewById<View>(R.id.workouts_cart_full_screen_overlay).visibility =
                            View.GONE
                    } else {
                        requireView().findViewById<View>(R.id.workouts_cart_full_screen_overlay).visibility =
                            View.VISIBLE
                        // Alpha is reset to 0 before animating to 0.9 so every expand fades in
                        // from transparent rather than from the last value.
                        requireView().findViewById<View>(R.id.workouts_cart_full_screen_overlay).setAlpha(
                            0f
                        )
                        requireView().findViewById<View>(R.id.workouts_cart_full_screen_overlay)
                            .animate().alpha(0.9f).setDuration(250L)
                            .setInterpolator(AccelerateInterpolator()).start()
                    }
                    dragHandle.animate().rotationX(0.0f).setDuration(250L)
                        .setInterpolator(OvershootInterpolator()).start()
                    requireView().findViewById<RelativeLayout>(R.id.workouts_cart_full_view_container).visibility =
                        View.VISIBLE
                    // On expand the panel background crossfades from white to the common
                    // background over 250 ms; collapse runs the reverse pair.
                    val transitionDrawable = TransitionDrawable(
                        arrayOf<Drawable>(
                            ColorDrawable(colorWhite),
                            ColorDrawable(colorCommonBackground)
                        )
                    )
                    requireView().findViewById<LinearLayout>(R.id.workouts_cart)
                        .setBackground(transitionDrawable)
                    transitionDrawable.startTransition(250)
                } else {
                    requireView().findViewById<View>(R.id.workouts_cart_full_screen_overlay).visibility =
                        View.GONE
                    // Collapse sets rotationX to 180, which the next click reads as collapsed;
                    // only rotationX is checked as state.
                    dragHandle.animate().rotationX(180.0f).rotationY(180.0f).setDuration(250L)
                        .setInterpolator(OvershootInterpolator()).start()
                    requireView().findViewById<RelativeLayout>(R.id.workouts_cart_full_view_container).visibility =
                        View.GONE
                    val drawable = TransitionDrawable(
                        arrayOf<Drawable>(
                            ColorDrawable(colorCommonBackground),
                            ColorDrawable(colorWhite)
                        )
                    )
                    requireView().findViewById<LinearLayout>(R.id.workouts_cart)
                        .setBackground(drawable)
                    drawable.startTransition(250)
                }
            }
        // Clearing goes through the view model; the cart observer then reacts to the new value and
        // hides the panel if it is empty.
        requireView().findViewById<LinearLayout>(R.id.workouts_cart)
            .findViewById<TextView>(R.id.workouts_cart_clear_button).setOnClickListener { workoutsLoggingViewModel?.clearWorkoutsCart() }
        // The cart list shares workoutsAdapter, the same instance getListener searches to find a
        // clicked item's index.
        requireView().findViewById<LinearLayout>(R.id.workouts_cart)
            .findViewById<RecyclerView>(R.id.workouts_cart_recycler_view).setAdapter(
                workoutsAdapter
            )
        requireView().findViewById<LinearLayout>(R.id.workouts_cart)
            .findViewById<RecyclerView>(R.id.workouts_cart_recycler_view)
            .addItemDecoration(LogSuggestionItemDecoration())
        // Sets the title once from the current chosen date, or to an empty string if none is set
        // yet; the observer at the end of this method keeps it current.
        requireView().findViewById<LinearLayout>(R.id.workouts_cart)
            .findViewById<TextView>(R.id.workouts_cart_title).text =
            datePickerViewModel?.chosenDateLiveData?.value?.let {
                Utils.getFoodLogDateString(requireContext(), it)
            } ?: ""
        // Any non-null error hides the spinner, records an error event, shows a toast and closes
        // the whole activity.
        workoutsLoggingViewModel?.workoutLoggingErrorLiveData?.observe(viewLifecycleOwner) { error ->
            if (error != null) {
                requireView().findViewById<ProgressBar>(R.id.workouts_log_loading).visibility =
                    View.GONE
                CommonEventsTracker.logCustomErrorEvent(
                    requireContext(),
                    this.javaClass.simpleName,
                    "food logging status invalid"
                )
                Toast.makeText(
                    requireContext(),
                    R.string.generic_error,
                    Toast.LENGTH_LONG
                ).show()
                activity?.finish()
            }
        }
        // A non-null response hides the spinner and shows the result as a dialog on the activity's
        // fragment manager.
        workoutsLoggingViewModel?.workoutLoggingResponseLiveDate?.observe(viewLifecycleOwner) { response ->
            if (response != null) {
                requireView().findViewById<ProgressBar>(R.id.workouts_log_loading).visibility =
                    View.GONE
                val workoutLoggedResponseFragment = WorkoutLoggedResponseFragment()
                workoutLoggedResponseFragment.show(
                    requireActivity().supportFragmentManager,
                    "WorkoutLoggedResponseFragment"
                )
            }
        }
        // Shows the spinner and disables the button before sending, so repeated taps cannot submit
        // the same cart twice while the request runs.
        requireView().findViewById<AppCompatButton>(R.id.workouts_cart_save_button)
            .setOnClickListener { v: View? ->
                requireView().findViewById<ProgressBar>(R.id.workouts_log_loading).visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.workouts_cart_save_button).setEnabled(
                    false
                )
                // With no chosen date the current time is used, so the workouts are logged for
                // now.
                val timeStamp =
                    Utils.getLongDateInServerFormat(
                        datePickerViewModel?.chosenDateLiveData?.value ?: Date().time
                    )
                // A null cart value is sent as an empty list rather than skipping the request.
                val cart =
                    WorkoutsCart(timeStamp,
                        workoutsLoggingViewModel?.workoutsUpdatedInCartLiveData?.value
                            ?: emptyList()
                    )
                // logWorkouts is only called from inside the runIfAuthenticated block, with the
                // token it provides.
                this.runIfAuthenticated { accessToken: String ->
                    workoutsLoggingViewModel?.logWorkouts(accessToken, cart)
                }
            }
        // Keeps the cart title in step with every later date change made through the shared
        // picker.
        datePickerViewModel?.chosenDateLiveData?.observe(viewLifecycleOwner) { longDatePicked ->
            requireView().findViewById<LinearLayout>(R.id.workouts_cart)
                .findViewById<TextView>(R.id.workouts_cart_title).text =
                Utils.getFoodLogDateString(requireContext(), longDatePicked)
        }
    }

    private fun getListener(): WorkoutSelectedListener {
        return object : WorkoutSelectedListener {
            override fun onWorkoutSelected(workoutsListItem: WorkoutsListItem, clickedView: View) {
                // The index is the item's position in the cart adapter's list, or -1 when the item
                // is not there or the adapter is null.
                val indexOfTarget = workoutsAdapter?.getItems()?.indexOf(workoutsListItem) ?: -1
                // The source label passed to the details screen is always "Recents", whichever tab
                // or list the click came from.
                WorkoutDetailsActivity.launchWorkoutDetails(
                    requireActivity(),
                    workoutsListItem,
                    clickedView,
                    datePickerViewModel?.chosenDateLiveData?.value,
                    "Recents",
                    indexOfTarget
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Logs a screen view on every resume, naming both the host activity class and this
        // fragment class.
        CommonEventsTracker.logScreenViewEvent(
            requireContext(),
            activity?.javaClass?.simpleName,
            this.javaClass.simpleName
        )
    }

    /**
     * Rebuilds the cart adapter's items from the cart LiveData, mapping each cart item through
     * WorkoutsListItem.build in order; a null value does nothing.
     */
    private fun updateCartList() {
        workoutsLoggingViewModel?.workoutsUpdatedInCartLiveData?.value?.let { workoutItems ->
            val isListItems = ArrayList<WorkoutsAdapter.IWorkoutItem>()
            workoutItems.forEach { workoutsCartItem ->
                isListItems.add(WorkoutsListItem.build(workoutsCartItem))
            }
            workoutsAdapter?.setItems(isListItems)
        }
    }
}
