/*
 * Runs the meal-logging landing screen: a three-tab suggestions pager, a search button that opens
 * FoodSearchFragment with a shared-element animation, and a bottom cart drawer that lists basket
 * recipes and saves them. Both view models are taken from the host activity, so their basket and
 * date state is shared with whatever else that activity hosts. Most of the wiring happens only
 * when the logging view model already has a chosen meal type. Without one, the screen sets up just
 * the loading indicator and the search button. LiveData from FoodLoggingViewModel drives the
 * cart's visibility, counts and the pager's one-time creation, while clicks and adapter callbacks
 * push changes back into it. The drawer's open or closed state is read from the drag handle's
 * rotationX: 0 means expanded and 180 means collapsed.
 */
package com.caltabex.hint.log.landing.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.TransitionDrawable

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.ChangeImageTransform
import androidx.transition.ChangeTransform
import androidx.transition.Fade
import androidx.transition.TransitionSet
import androidx.viewpager2.widget.ViewPager2

import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Hint
import com.caltabex.hint.common.SafeLet
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.log.LoggingTracker
import com.caltabex.hint.log.landing.DatePickerViewModel
import com.caltabex.hint.log.landing.ui.details.FoodDetailsActivity
import com.caltabex.hint.log.landing.ui.details.FoodLoggedResponseActivity
import com.caltabex.hint.log.landing.ui.details.model.FoodDetailsCartModel
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.suggestions.LogSuggestionItemDecoration
import com.caltabex.hint.log.suggestions.SuggestionClickedListener
import com.caltabex.hint.log.suggestions.SuggestionDetailsClickedListener
import com.caltabex.hint.log.suggestions.SuggestionsAdapter
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel
import com.caltabex.hint.search.ui.FoodSearchFragment
import com.google.android.material.tabs.TabLayoutMediator
import com.robinhood.ticker.TickerUtils
import kotlinx.android.synthetic.main.fragment_food_log.view.*

class LogMealsLandingFragment : Fragment(), SuggestionClickedListener, SuggestionDetailsClickedListener {

    // Order matters: the pager and TabLayoutMediator index this list by page position, so the
    // positions are 0 Frequent, 1 Recent, 2 Favourites.
    private val tabLabels = ArrayList<String>()
    var datePickerViewModel: DatePickerViewModel? = null
    var foodLoggingViewModel: FoodLoggingViewModel? = null
    var chosenMealType: MealType? = null
    private var suggestionsAdapter: SuggestionsAdapter? = null
    // Epoch milliseconds of the day being logged. It is set to now during setup, replaced by the
    // date picker's value, and passed to the details screen.
    private var dateChosen: Long = 0
    // Resolved from the application context when the fragment is constructed, so no attached
    // context is needed; these are the two ends of the cart background crossfade.
    private val colorCommonBackground: Int =
        ContextCompat.getColor(Hint.applicationContext, R.color.common_background_color)
    private val colorWhite: Int = ContextCompat.getColor(Hint.applicationContext, R.color.plain_white)

    // Logs a screen view on every resume, tagged with the host activity's and this fragment's
    // class names.
    override fun onResume() {
        super.onResume()
        CommonEventsTracker.logScreenViewEvent(
            requireContext(),
            activity?.javaClass?.simpleName, javaClass.simpleName
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_food_log, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the activity rather than the fragment, so the basket survives this fragment's
        // view being destroyed and is visible to other screens in the same activity.
        foodLoggingViewModel = ViewModelProvider(requireActivity()).get(FoodLoggingViewModel::class.java)

        datePickerViewModel = ViewModelProvider(requireActivity()).get(DatePickerViewModel::class.java)

        // The fragment is passed as both the add/remove listener and the details listener. The
        // basket LiveData lets the adapter see the current cart.
        suggestionsAdapter = SuggestionsAdapter(
            this,
            this,
            foodLoggingViewModel?.recipesUpdatedInBasketLiveData
        )

        // onViewCreated can run again for the same instance, for example after returning from the
        // back stack, so clearing first stops the labels from being duplicated.
        tabLabels.clear()
        tabLabels.add("Frequent")
        tabLabels.add("Recent")
        tabLabels.add("Favourites")

        // Stays visible until the first suggestions response builds the pager or one of the error
        // observers hides it.
        requireView().activity_log_food_loading.visibility = View.VISIBLE

        requireView().activity_log_food_search_button.setOnClickListener {
            chosenMealType?.let { meal ->
                LoggingTracker.trackLogSearchClicked(requireContext(), meal)
            }

            // The fragment is added on top rather than replacing this one, and it goes on the back
            // stack, so Back pops it and this view remains underneath. Fades for enter and exit
            // run alongside the shared-element DetailsTransition on the tapped button.
            val detailFragment = FoodSearchFragment.newInstance(chosenMealType)
            detailFragment.sharedElementEnterTransition = DetailsTransition()
            detailFragment.enterTransition = Fade()
            exitTransition = Fade()
            detailFragment.sharedElementReturnTransition = DetailsTransition()
            activity?.supportFragmentManager?.beginTransaction()
                ?.setReorderingAllowed(true)
                ?.addSharedElement(
                    it,
                    "food_search_transition"
                )
                ?.add(
                    R.id.activity_log_fragment_container,
                    detailFragment,
                    FoodSearchFragment::class.simpleName
                )
                ?.addToBackStack(FoodSearchFragment::class.simpleName)
                ?.commit()
        }

        // Everything below depends on a chosen meal type. If it is null, no observers, cart or
        // suggestion fetch are set up.
        foodLoggingViewModel?.chosenMealType?.let { meal ->
            chosenMealType = meal

            // Gives the ticker view a numeric character list so count changes animate digit by
            // digit.
            requireView().food_cart_items_count.setCharacterLists(
                TickerUtils.provideNumberList()
            )

            // Null error values are ignored. A real one ends the loading state, shows a generic
            // toast and logs the message.
            foodLoggingViewModel?.errorLiveData?.observe(viewLifecycleOwner) {
                it?.let { errorMessage ->
                    requireView().activity_log_food_loading.visibility = View.GONE
                    Toast.makeText(requireContext(), R.string.generic_error, Toast.LENGTH_SHORT).show()
                    CommonEventsTracker.logCustomErrorEvent(
                        requireContext(),
                        javaClass.simpleName,
                        errorMessage
                    )
                }
            }

            // Handled the same way as general errors, but for the favourites request only.
            foodLoggingViewModel?.getFavoritesErrorLiveData?.observe(viewLifecycleOwner) {
                it?.let { errorMessage ->
                    CommonEventsTracker.logCustomErrorEvent(
                        requireContext(),
                        javaClass.simpleName,
                        errorMessage
                    )
                    requireView().activity_log_food_loading.visibility = View.GONE
                    Toast.makeText(requireContext(), R.string.generic_error, Toast.LENGTH_SHORT).show()
                }
            }

            // The cart is hidden only when both recipes and meals are empty. Since each observer
            // fires for just one list, the other list is read from its current value.
            foodLoggingViewModel?.recipesUpdatedInBasketLiveData?.observe(viewLifecycleOwner) {
                if (it.isNullOrEmpty() && foodLoggingViewModel?.mealsUpdatedInBasketLiveData?.value.isNullOrEmpty()) {
                    requireView().food_cart.visibility = View.GONE
                    // Slides the cart 1000px down over 500 ms so it leaves the screen. The same
                    // animation with 0 brings it back.
                    requireView().food_cart.animate().translationY(1000f).setDuration(500L).start()
                    // The handle click toggles the drawer, so it is only clicked when the drawer is
                    // expanded, which collapses it.
                    val dragHandle = requireView().food_cart.findViewById<ImageView>(R.id.food_cart_drag_handle)
                    // Handled this way, a cart that empties while expanded is collapsed, so it
                    // reappears closed when items are added again.
                    if (dragHandle.rotationX == 0f) {
                        dragHandle.performClick()
                    }
                    updateCartList()
                } else {
                    // A null total shows an empty counter, while the plural label falls back to 0,
                    // for example "0 items" wording from R.plurals.items_added.
                    requireView().food_cart_items_count.text =
                        foodLoggingViewModel?.totalBasketCount?.toString() ?: ""

                    requireView().food_cart_items_count_lbl.text =
                        resources.getQuantityString(
                            R.plurals.items_added,
                            foodLoggingViewModel?.totalBasketCount ?: 0
                        )

                    requireView().food_cart.animate().translationY(0f).setDuration(500L).start()
                    requireView().food_cart.visibility = View.VISIBLE
                    updateCartList()
                }
            }

            // Disables the button and shows loading so the basket cannot be submitted twice. Both
            // outcomes observed below, success and a false status, finish the activity.
            requireView().food_cart_save_button.setOnClickListener {
                requireView().activity_log_food_loading.visibility = View.VISIBLE
                requireView().food_cart_save_button.isEnabled = false

                // Passes the token and the meal type's string to SafeLet.safeLet, along with the
                // picker's date, which may still be null.
                runIfAuthenticated {
                    SafeLet.safeLet(
                        it,
                        chosenMealType?.type
                    ) { token, mealType ->
                        foodLoggingViewModel?.saveBasket(
                            token,
                            mealType,
                            datePickerViewModel?.chosenDateLiveData?.value
                        )
                    }
                }
            }

            // A non-null response opens the logged-result screen, empties the shared basket so it
            // does not carry over, and closes this activity.
            foodLoggingViewModel?.foodLoggingResponseStatus?.observe(viewLifecycleOwner) { response ->
                response?.let {
                    FoodLoggedResponseActivity.launchActivity(requireContext(), response)
                    foodLoggingViewModel?.clearBasket()
                    activity?.finish()
                }
            }

            // Only false is acted on: it logs, shows a long error toast and closes the activity.
            // True is left to the response observer above.
            foodLoggingViewModel?.foodLoggingStatus?.observe(viewLifecycleOwner) { status ->
                status?.let {
                    if (!status) {
                        CommonEventsTracker.logCustomErrorEvent(
                            requireContext(),
                            javaClass.simpleName,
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
            }

            // Toggles the drawer. Any non-zero rotation counts as collapsed, so this branch
            // expands it.
            requireView().food_cart.findViewById<ImageView>(R.id.food_cart_drag_handle).setOnClickListener {
                if (it.rotationX != 0f) {
                    // The dimming overlay is shown only when the basket has recipes. It fades from
                    // 0 to 0.9 alpha over 250 ms.
                    if (foodLoggingViewModel?.recipesUpdatedInBasketLiveData?.value.isNullOrEmpty()) {
                        requireView().food_cart_full_screen_overlay.visibility = View.GONE
                    } else {
                        requireView().food_cart_full_screen_overlay.visibility = View.VISIBLE
                        requireView().food_cart_full_screen_overlay.alpha = 0f
                        requireView().food_cart_full_screen_overlay
                            .animate()
                            .alpha(0.9f)
                            .setDuration(250L)
                            .setInterpolator(AccelerateInterpolator()).start()
                    }
                    it.animate().rotationX(0f).rotationY(0f).setDuration(250L)
                        .setInterpolator(OvershootInterpolator()).start()
                    requireView().food_cart_full_view_container.visibility = View.VISIBLE
                    // TransitionDrawable crossfades from its first layer to its second over 250
                    // ms, so an expanding drawer fades from white to the common background. The
                    // collapse branch below swaps the layers to reverse this.
                    val colorDrawableSrc = ColorDrawable(colorWhite)
                    val colorDrawableDest = ColorDrawable(colorCommonBackground)
                    val transitionDrawable = TransitionDrawable(
                        arrayOf(colorDrawableSrc, colorDrawableDest)
                    )
                    requireView().food_cart.background = transitionDrawable
                    transitionDrawable.startTransition(250)
                } else {
                    // Collapsing flips the handle 180 degrees on both axes, which is the state the
                    // checks above and in the recipes observer look for.
                    requireView().food_cart_full_screen_overlay.visibility = View.GONE
                    it.animate().rotationX(180f).rotationY(180f).setDuration(250L)
                        .setInterpolator(OvershootInterpolator()).start()
                    requireView().food_cart_full_view_container.visibility = View.GONE
                    val colorDrawableSrc = ColorDrawable(colorCommonBackground)
                    val colorDrawableDest = ColorDrawable(colorWhite)
                    val transitionDrawable = TransitionDrawable(
                        arrayOf(colorDrawableSrc, colorDrawableDest)
                    )
                    requireView().food_cart.background = transitionDrawable
                    transitionDrawable.startTransition(250)
                }
            }

            // Mirrors the recipes observer for meals, but only slides the cart. It changes neither
            // visibility nor the drawer state, and updateCartList still shows recipes only.
            foodLoggingViewModel?.mealsUpdatedInBasketLiveData?.observe(viewLifecycleOwner) {
                if (it.isNullOrEmpty() && foodLoggingViewModel?.recipesUpdatedInBasketLiveData?.value.isNullOrEmpty()) {
                    requireView().food_cart.animate().translationY(1000f).setDuration(500L).start()
                    updateCartList()
                } else {
                    requireView().food_cart.animate().translationY(0f).setDuration(500L).start()
                    requireView().food_cart_items_count.text =
                        foodLoggingViewModel?.totalBasketCount?.toString() ?: ""

                    requireView().food_cart_items_count_lbl.text =
                        resources.getQuantityString(
                            R.plurals.items_added,
                            foodLoggingViewModel?.totalBasketCount ?: 0
                        )

                    updateCartList()
                }
            }

            // Every non-null date from the picker replaces dateChosen and rebuilds the cart title,
            // for example "<type> for <formatted date>". The title becomes null if the meal type
            // has no type string.
            datePickerViewModel?.chosenDateLiveData?.observe(viewLifecycleOwner) {
                it?.let {
                    dateChosen = it
                    requireView().food_cart.findViewById<TextView>(R.id.food_cart_meal_type_title).text =
                        chosenMealType?.type?.let { typ ->
                            chosenMealType?.let {
                                typ + " for " + Utils.getFoodLogDateString(requireContext(), dateChosen)
                            }
                        }
                }
            }

            // The pager is built only once, on the first non-null response, guarded by the adapter
            // still being null. Later responses do nothing here.
            foodLoggingViewModel?.getSuggestionsResponseLiveData?.observe(
                viewLifecycleOwner
            ) { suggestions ->
                suggestions?.let {
                    if (requireView().activity_log_food_view_pager.adapter == null) {
                        requireView().activity_log_food_loading.visibility = View.GONE
                        // Pages are FragmentStateAdapter-style children of the activity. The
                        // mediator labels each tab from tabLabels by position.
                        requireView().activity_log_food_view_pager.offscreenPageLimit =
                            ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT

                        val foodLogPagerAdapter =
                            FoodLogPagerAdapter(requireActivity())
                        foodLogPagerAdapter.setTabs(tabLabels)
                        requireView().activity_log_food_view_pager.adapter = foodLogPagerAdapter
                        TabLayoutMediator(
                            requireView().activity_log_food_tab_layout,
                            requireView().activity_log_food_view_pager
                        ) { tab, position ->
                            tab.text = tabLabels[position]
                        }.attach()
                    }
                }
            }

            // The cart list reuses the suggestions adapter, which updateCartList fills with basket
            // recipes.
            requireView().food_cart.findViewById<RecyclerView>(
                R.id.food_cart_recycler_view
            ).adapter = suggestionsAdapter
            requireView().food_cart.findViewById<RecyclerView>(
                R.id.food_cart_recycler_view
            ).addItemDecoration(
                LogSuggestionItemDecoration()
            )

            // Clearing goes through the view model. The basket observers above then hide the cart
            // and collapse the drawer.
            requireView().food_cart.findViewById<TextView>(
                R.id.food_cart_clear_button
            ).setOnClickListener {
                LoggingTracker.trackCartClearAllButtonClicked(requireContext())
                foodLoggingViewModel?.clearBasket()
            }

            // LiveData observers only get values once the view lifecycle starts, so this default
            // of now is set first and a stored picker date replaces it afterwards.
            dateChosen = System.currentTimeMillis()

            requireView().food_cart.findViewById<TextView>(R.id.food_cart_meal_type_title).text = chosenMealType?.type?.let { typ ->
                chosenMealType?.let {
                    typ + " for " + Utils.getFoodLogDateString(requireContext(), dateChosen)
                }
            }

            // Requires the meal type's string to be non-null. Suggestions are fetched for that
            // type, and favourites for the user.
            runIfAuthenticated { token ->
                foodLoggingViewModel?.getSuggestions(token, chosenMealType!!.type!!)
                foodLoggingViewModel?.getFavorites(token)
            }

            // Tapping the dimmed area hides it and collapses the drawer through the handle's own
            // toggle logic.
            requireView().food_cart_full_screen_overlay.setOnClickListener {
                if (it.visibility == View.VISIBLE) {
                    it.visibility = View.GONE
                    requireView().food_cart.findViewById<ImageView>(R.id.food_cart_drag_handle).performClick()
                }
            }

            // Toggles the drawer once at startup, so its initial state is the opposite of whatever
            // the handle's starting rotation implies.
            requireView().food_cart.findViewById<ImageView>(R.id.food_cart_drag_handle).performClick()
        }
    }

    // Rebuilds the cart list from basket recipes, with the add option disabled on each item. A
    // null basket value leaves the adapter as it was, and meals are never included.
    private fun updateCartList() {
        foodLoggingViewModel?.recipesUpdatedInBasketLiveData?.value?.let { cartItems ->
            val updatedList = ArrayList<RecipeSuggestionUiModel>()
            cartItems.forEach {
                val uiModel = RecipeSuggestionUiModel(it)
                uiModel.disableAddOption = true
                updatedList.add(uiModel)
            }
            suggestionsAdapter?.setItems(updatedList, true)
        }
    }

    // Adapter callback. The basket LiveData change then refreshes counts and the cart list through
    // the observers.
    override fun addRecipeToLog(recipeSuggestionUiModel: RecipeSuggestionUiModel?) {
        foodLoggingViewModel?.addRecipeToBasket(recipeSuggestionUiModel)
    }

    // Meal items are not added from this screen.
    override fun addMealToLog(mealId: Long, newCount: Int) {
        // NO-OP
    }

    override fun removeRecipeFromLog(recipeSuggestionUiModel: RecipeSuggestionUiModel) {
        foodLoggingViewModel?.removeRecipeFromBasket(recipeSuggestionUiModel)
    }

    // Opens the details screen with the tapped view for the image transition, the current
    // dateChosen, and whether the recipe is already in the cart. Nothing happens if the fragment
    // is detached.
    override fun recipeDetailsClicked(
        recipeSuggestionUiModel: RecipeSuggestionUiModel,
        clickedView: View,
        imageUrl: String,
        foodTitle: String,
        mealType: MealType?
    ) {
        activity?.let {
            FoodDetailsActivity.launchFoodDetails(
                it,
                FoodDetailsCartModel(
                    recipeSuggestionUiModel,
                    dateChosen,
                    foodLoggingViewModel?.isItemInCart(recipeSuggestionUiModel) == true
                ),
                clickedView,
                imageUrl,
                foodTitle
            )
        }
    }

    // Meal details are not opened from this screen.
    override fun mealDetailsClicked(
        mealId: Long,
        clickedView: View,
        imageUrl: String,
        foodTitle: String
    ) {
        // NO-OP
    }

    // Shared-element transition for the search button: bounds, transform and image-matrix changes
    // all run at the same time instead of in sequence.
    class DetailsTransition : TransitionSet() {
        init {
            ordering = ORDERING_TOGETHER
            addTransition(ChangeBounds())
                .addTransition(ChangeTransform())
                .addTransition(ChangeImageTransform())
        }
    }
}
