/*
 * Shows the details of one food item that arrives as a cart model in the launching intent, and
 * lets the user change its serving size, serving unit, favorite flag and log date. onCreate reads
 * the extras and wires the observers, then asks the view model for the recipe details. The first
 * details emission draws the screen and calls initSetup. Later picker or spinner edits write into
 * the shared cart item, pass it back to the view model, and go through updateUpdateButton and
 * rebuild to refresh the action button and the calories. The update button either returns the
 * edited model as the activity result or forwards it to LogLandingActivity.
 */
package com.caltabex.hint.log.landing.ui.details

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.AppCompatToggleButton
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.log.LoggingTracker
import com.caltabex.hint.log.landing.ui.FoodLogEntryDateValidator
import com.caltabex.hint.log.landing.ui.LogLandingActivity
import com.caltabex.hint.log.landing.ui.QuantityPickerButton
import com.caltabex.hint.log.landing.ui.details.model.FoodDetailsByUnit
import com.caltabex.hint.log.landing.ui.details.model.FoodDetailsCartModel
import com.caltabex.hint.log.server.model.MealType
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.tabs.TabLayoutMediator
import com.skydoves.transformationlayout.TransformationAppCompatActivity
import com.skydoves.transformationlayout.TransformationCompat
import com.skydoves.transformationlayout.TransformationLayout
import java.util.TimeZone

/**
 * Extends the transformation activity base so the launch from a TransformationLayout and
 * finishAfterTransition can play the shared container animation.
 */
class FoodDetailsActivity : TransformationAppCompatActivity() {
    /**
     * Scoped to this activity through ViewModelProvider, so the same instance survives
     * configuration changes; it supplies the details and error LiveData and the favorite calls.
     */
    internal var foodDetailsViewModel: FoodDetailsViewModel? = null

    /**
     * Cart entry being edited, read from the intent in onCreate. Its cartItem is changed in place
     * by the picker, the spinner and the date picker, and the same object is sent back as the
     * result.
     */
    internal var foodDetailsCartModel: FoodDetailsCartModel? =
        null

    /**
     * Last favorite value the toggle listener acted on; used to ignore programmatic and repeated
     * check changes.
     */
    private var currentState: Boolean = false

    /**
     * Tab titles, filled once when the pager adapter is first created and read by the
     * TabLayoutMediator callback by position.
     */
    private val tabLabels = ArrayList<String>()

    /**
     * Serving size as it arrived in the intent, taken before any edit; the update button and the
     * result logic compare against it. It may be null or zero for an item not yet sized.
     */
    private var originalServingSize: Float? = null

    /**
     * Serving unit as it arrived in the intent. It is captured in onCreate before the details
     * observer can fill in a default unit, so it can still be null or empty.
     */
    private var originalServingUnit: String? = null

    /**
     * Meal type from the intent; when present, confirming forwards the item to LogLandingActivity
     * instead of only returning a result.
     */
    private var mealType: MealType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_food_details)
        setSupportActionBar(findViewById(R.id.toolbar))
        // Starts with a cancelled result, so leaving by back or the close button without
        // confirming reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED)

        Glide.with(this@FoodDetailsActivity)
            .load(intent.getStringExtra(IMAGE_URL))
            .placeholder(R.drawable.default_image_food)
            .fallback(R.drawable.default_image_food)
            .into(findViewById(R.id.expandedImage))

        // Loading state until the first details emission or an error arrives.
        findViewById<ProgressBar>(R.id.meal_details_loading).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.meal_details_container).visibility = View.GONE

        foodDetailsViewModel = ViewModelProvider(this).get(FoodDetailsViewModel::class.java)
        // Null when the launcher passed no meal type, as the first launchFoodDetails overload does
        // by default.
        mealType = intent.getSerializableExtra(MEAL_TYPE) as MealType?

        foodDetailsViewModel?.errorLiveData?.observe(this) { errorMessage ->
            errorMessage?.let {
                // Each non-null error message is logged under this activity's class name before
                // the toast is shown.
                CommonEventsTracker.logCustomErrorEvent(this, javaClass.simpleName, it)
                // when an error occurs, stop showing the progress indicator
                findViewById<ProgressBar>(R.id.meal_details_loading).visibility = View.GONE
                Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<ImageView>(R.id.activity_food_search_back).setOnClickListener {
            finishAfterTransition()
        }

        // initial setup of views
        // get the foodDetailsData and process it for the first time
        foodDetailsViewModel?.foodDetails?.observe(this) { foodDetailsData ->
            val firstSupportedUnit =  if (foodDetailsCartModel?.cartItem?.servingUnit.isNullOrEmpty()) {
                foodDetailsData?.foodDetailsByUnit?.keys?.toList()?.get(0)
            } else {
                foodDetailsCartModel?.cartItem?.servingUnit
            }

            // In case the serving unit is unspecified, use the first unit available
            foodDetailsCartModel?.cartItem?.servingUnit = firstSupportedUnit!!

            // Details for the chosen unit; if the map has no entry for it, the elvis branch below
            // closes the activity.
            val foodDetails = foodDetailsData?.foodDetailsByUnit?.get(firstSupportedUnit)

            // rebuild the views with the specific serving unit
            foodDetails?.let {
                findViewById<ProgressBar>(R.id.meal_details_loading).visibility = View.GONE
                findViewById<LinearLayout>(R.id.meal_details_container).visibility = View.VISIBLE
                findViewById<TextView>(R.id.meal_details_title).apply {
                    text = foodDetails.title
                }
                // Calories per unit of quantity, times the serving size. Example: totalCalories
                // "250" and totalQuantity 1 with servingSize 2 give 500.0. A size of 0 counts as
                // 1, giving 250.0. The string is also stored on the cart item.
                foodDetailsCartModel?.cartItem?.apply {
                    // calories scale with the selected serving size
                    val calories = ((if (servingSize > 0f) servingSize else 1f) *
                            (Utils.toLocaleFloat(foodDetails.totalCalories) / foodDetails.totalQuantity)).toString()
                    findViewById<TextView>(R.id.meal_details_calories).apply {
                        text = getString(R.string.lbl_nutrition, calories, getString(R.string.lbl_kcal))
                    }
                    foodDetailsCartModel?.cartItem?.calories = calories
                }

                findViewById<ProgressBar>(R.id.meal_details_loading).visibility = View.GONE
                findViewById<LinearLayout>(R.id.meal_details_container).visibility = View.VISIBLE
                findViewById<TextView>(R.id.meal_details_description).apply {
                    text = foodDetails.description
                    visibility = if (foodDetails.description.isEmpty()) View.GONE else View.VISIBLE
                }

                // Later emissions reuse the existing adapter, so the tabs and mediator are set up
                // only once.
                if (findViewById<ViewPager2>(R.id.layout_food_details_view_pager).adapter == null) {
                    val adapter = FoodDetailsPagerAdapter(activity = this@FoodDetailsActivity)
                    tabLabels.clear()
                    tabLabels.add(getString(R.string.lbl_basic_info))
                    tabLabels.add(getString(R.string.lbl_ingredients))
                    tabLabels.add(getString(R.string.lbl_instructions))
                    adapter.setTabs(tabLabels)
                    findViewById<ViewPager2>(R.id.layout_food_details_view_pager).adapter = adapter

                    TabLayoutMediator(findViewById(R.id.layout_food_details_tab_layout),
                        findViewById<ViewPager2>(R.id.layout_food_details_view_pager)
                    ) { tab, position ->
                        tab.text = tabLabels[position]
                    }.attach()
                }

                // currentState is set before isChecked so the toggle listener below sees equal
                // values and makes no favorite request for this programmatic change.
                currentState = foodDetails.favorite
                findViewById<AppCompatToggleButton>(R.id.meal_details_favorite).isChecked = foodDetails.favorite

                initSetup(foodDetails)
            } ?: finish()
        }

        foodDetailsCartModel = intent.getParcelableExtra<FoodDetailsCartModel>(FOOD_CART_MODEL)

        foodDetailsViewModel?.apply {
            // Hands the view model the cart model as received.
            setFoodDetailsCartModel(foodDetailsCartModel!!)
        }

        // change the status bar color to transparent
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        // Together with FLAG_LAYOUT_NO_LIMITS, the transparent status bar lets the header image
        // draw behind it.
        val window = window
        window?.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)

        // A real change flips currentState and then adds or removes the favorite for the recipe.
        // Adding also sends the current serving size and unit; removing sends only the recipe id.
        findViewById<AppCompatToggleButton>(R.id.meal_details_favorite)
            .setOnCheckedChangeListener { _, isChecked ->
                // Do not respond to initial value change and duplication of
                // current and newly selected
                if (currentState == isChecked) {
                    return@setOnCheckedChangeListener
                }

                currentState = isChecked

                runIfAuthenticated { accessToken ->
                    if (isChecked) {
                        foodDetailsViewModel?.addUserFavorite(
                            accessToken, foodDetailsCartModel?.cartItem?.recipeId,
                            foodDetailsCartModel?.cartItem?.servingSize,
                            foodDetailsCartModel?.cartItem?.servingUnit
                        )
                    } else {
                        foodDetailsViewModel?.removeUserFavorite(
                            accessToken, foodDetailsCartModel?.cartItem?.recipeId
                        )
                    }
                }
            }

        // Snapshot taken here, before any picker, spinner or observer change, so later comparisons
        // measure edits made on this screen.
        originalServingSize = foodDetailsCartModel?.cartItem?.servingSize
        originalServingUnit = foodDetailsCartModel?.cartItem?.servingUnit

        // A selected date marks the edit-and-log flow. Here the date picker and the update button
        // are wired. Without a date, both views are hidden.
        foodDetailsCartModel?.dateSelected?.let { position ->
            findViewById<TextView>(R.id.activity_food_details_date_picker).apply {
                text = Utils.getFoodLogDateString(this@FoodDetailsActivity, position)
            }
            findViewById<TextView>(R.id.activity_food_details_date_picker).setOnClickListener {
                // [MaterialDatePicker] ignores the timezone and returns milliseconds at Utc timezone
                // So here, first we need to convert that to the default timeZone
                // Add the Daylight savings, when in effect, to the default timezone's offset
                val timeZone = TimeZone.getDefault().let {
                    // Offset in milliseconds. For example, a raw offset of 7,200,000 plus DST
                    // savings of 3,600,000 while daylight time is in effect gives 10,800,000, and
                    // the picker's end bound is shifted by it.
                    it.getOffset(System.currentTimeMillis())
                }
                // The end bound is now plus the local offset, and FoodLogEntryDateValidator
                // further limits which days can be picked.
                val builder = MaterialDatePicker.Builder.datePicker().apply {
                    setTitleText("Pick the date to log your food")
                    val calendarConstraints = CalendarConstraints.Builder()
                    // no dates after today in the default timezone
                    val calendarEnd =  System.currentTimeMillis() + timeZone

                    calendarConstraints.setEnd(calendarEnd)
                    calendarConstraints.setValidator(FoodLogEntryDateValidator())
                    setCalendarConstraints(calendarConstraints.build())
                }.build()
                // The picker returns the chosen day as UTC milliseconds. The adjusted value
                // becomes both the label and the cart model's dateSelected.
                builder.addOnPositiveButtonClickListener {
                    it?.let {
                        // shift the selected UTC date back by the timezone offset
                        findViewById<TextView>(R.id.activity_food_details_date_picker).apply {
                            // Shifts the picked UTC midnight back by the offset in effect on that
                            // day. For example, with an offset of 10,800,000 ms, the picked 00:00
                            // UTC becomes 21:00 UTC of the previous day, which is 00:00 local.
                            val diff = it - TimeZone.getDefault().getOffset(it)
                            text = Utils.getFoodLogDateString(this@FoodDetailsActivity, diff)
                            foodDetailsCartModel?.dateSelected = diff
                        }
                    }
                }
                // The picker's toString() serves as the fragment tag.
                builder.show(supportFragmentManager, builder.toString())
            }
            // Confirming sets the result, or forwards the item when a meal type is present, and
            // then closes with the shared transition.
            findViewById<AppCompatTextView>(R.id.recipe_detils_update_log_button).setOnClickListener {
                setResultIntent()
                finishAfterTransition()
            }
        } ?: kotlin.run {
            findViewById<AppCompatTextView>(R.id.recipe_detils_update_log_button).visibility = View.GONE
            findViewById<TextView>(R.id.activity_food_details_date_picker).visibility = View.GONE
        }

        // Runs only when the intent carried a cart model. The details request and the scroll
        // effects depend on it.
        foodDetailsCartModel?.run {
            // The details call gets the token with a "Bearer " prefix, while the favorite calls
            // above get the bare token. A missing recipe id is sent as -1.
            runIfAuthenticated { accessToken ->
                foodDetailsViewModel?.getFoodDetails(
                    "Bearer $accessToken",
                    foodDetailsCartModel?.cartItem?.recipeId?.toLong() ?: -1L
                )
            }
            findViewById<AppBarLayout>(R.id.activity_food_details_app_bar).addOnOffsetChangedListener(object :
                AppBarLayout.OnOffsetChangedListener {
                override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                    // Fraction of the app bar collapsed, from 0 when expanded to 1 when fully
                    // collapsed. Example: verticalOffset -150 with totalScrollRange 300 gives 0.5.
                    // A null layout counts as expanded.
                    val percentage = appBarLayout?.let {
                        (-verticalOffset.toFloat() / appBarLayout.totalScrollRange)
                    } ?: kotlin.run {
                        0f
                    }
                    // change date picker text color dynamically on scroll
                    if (percentage == 1f) {
                        // Only when fully collapsed do the status bar icons turn dark and the back
                        // arrow and date label switch to the primary text color. At any other
                        // offset they stay white over the image.
                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        TextViewCompat.setCompoundDrawableTintList(findViewById(R.id.activity_food_details_date_picker),
                            ColorStateList.valueOf(ContextCompat.getColor(findViewById<AppBarLayout>(R.id.activity_food_details_app_bar).context,
                            R.color.text_color_primary)))
                        findViewById<ImageView>(R.id.activity_food_search_back).setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(findViewById<AppBarLayout>(R.id.activity_food_details_app_bar).context,
                            R.color.text_color_primary)))
                        findViewById<TextView>(R.id.activity_food_details_date_picker)
                            .setTextColor(ContextCompat.getColor(findViewById<AppBarLayout>(R.id.activity_food_details_app_bar).context,
                            R.color.text_color_primary))
                    } else {
                        // withdraw it from the list of system flags, setting to default.
                        window.decorView.systemUiVisibility = 0
                        TextViewCompat.setCompoundDrawableTintList(findViewById(R.id.activity_food_details_date_picker),
                            ColorStateList.valueOf(ContextCompat.getColor(findViewById<AppBarLayout>(R.id.activity_food_details_app_bar).context,
                                R.color.plain_white)))
                        findViewById<ImageView>(R.id.activity_food_search_back).setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(findViewById<AppBarLayout>(R.id.activity_food_details_app_bar).context,
                            R.color.plain_white)))
                        findViewById<TextView>(R.id.activity_food_details_date_picker)
                            .setTextColor(ContextCompat.getColor(findViewById<AppBarLayout>(R.id.activity_food_details_app_bar).context,
                                R.color.plain_white))
                    }
                    // The content overlaps the image by a top margin that shrinks as the bar
                    // collapses. With 0.5 collapsed, the margin is half of
                    // food_details_top_negative_margin_overlap_effect; at 1 it is 0.
                    appBarLayout?.context?.resources?.let { resources ->
                        val marginTop: Int = ((1 - percentage) * resources.getDimensionPixelSize(
                            R.dimen.food_details_top_negative_margin_overlap_effect
                        )).toInt()
                        val layoutParamsNested =
                            findViewById<NestedScrollView>(R.id.meal_details_parent_container).layoutParams
                        // Only MarginLayoutParams carry margins. Assigning the params back makes
                        // the view lay out again with the new top margin.
                        if (layoutParamsNested is ViewGroup.MarginLayoutParams) {
                            layoutParamsNested.setMargins(
                                layoutParamsNested.marginStart,
                                marginTop,
                                layoutParamsNested.marginEnd,
                                layoutParamsNested.bottomMargin
                            )
                            findViewById<NestedScrollView>(R.id.meal_details_parent_container).layoutParams =
                                layoutParamsNested
                        }
                    }
                }
            })
        }
    }

    /**
     * With a meal type, the edited model is passed in a one-item list to LogLandingActivity and
     * the incoming intent is returned as the OK result. Otherwise the model goes back in a new
     * intent under FOOD_CART_MODEL.
     */
    private fun setResultIntent() {
        if (mealType != null) {
            LogLandingActivity.launchActivity(this@FoodDetailsActivity, mealType!!, mutableListOf(foodDetailsCartModel!!))
            setResult(Activity.RESULT_OK, intent)
        } else {
            val resultIntent = Intent().apply {
                // Elvis binds tighter than <=, so null sizes count as 0. When both the original
                // and the current size are non-positive, the size is normalised to exactly 0.
                if (originalServingSize ?: 0f <= 0f && foodDetailsCartModel?.cartItem?.servingSize ?: 0f <= 0f) {
                    foodDetailsCartModel?.cartItem?.servingSize = 0f
                }
                // For a new log entry that still has no size, the picker's current value is used,
                // or 1 when the picker has none. Example: original 0, untouched picker showing 1,
                // so the item is returned with size 1.
                if (foodDetailsCartModel?.cartItem?.servingSize ?: 0f <= 0f && findViewById<AppCompatTextView>(R.id.recipe_detils_update_log_button).text == getString(R.string.add_to_log)) {
                    foodDetailsCartModel?.cartItem?.apply {
                        servingSize = findViewById<QuantityPickerButton>(R.id.recipe_details_quantity_picker_button).
                        currentPickerData?.value ?: 1f
                    }
                }
                putExtra(FOOD_CART_MODEL, foodDetailsCartModel)
            }
            setResult(Activity.RESULT_OK, resultIntent)
        }
    }

    /**
     * Runs on each details emission. It seeds the quantity picker, reacts to size changes, fills
     * the unit spinner from supportedUnits and reacts to unit changes.
     */
    private fun initSetup(foodDetails: FoodDetailsByUnit) {

        // set up the picker button and process the data and store, so that we can verify
        // the difference before update
        findViewById<QuantityPickerButton>(R.id.recipe_details_quantity_picker_button).setupData(
            getOriginalServingSize()
        )

        // Each new picker value becomes the cart item's serving size. The model is pushed to the
        // view model, then the button and calories are refreshed.
        findViewById<QuantityPickerButton>(R.id.recipe_details_quantity_picker_button).currentPickerData
            .observe(this@FoodDetailsActivity, Observer { newSize ->
                newSize?.let {
                    // update the calories
                    foodDetailsCartModel?.cartItem?.servingSize = it
                    foodDetailsViewModel?.apply {
                        setFoodDetailsCartModel(foodDetailsCartModel!!)
                    }
                    updateUpdateButton()
                }
        })

        findViewById<ImageView>(R.id.layout_food_details_recipe_sizes_info).setOnClickListener {
            startActivity(Intent(this@FoodDetailsActivity, ServingSizeInfoActivity::class.java))
        }

        // The spinner lists supportedUnits in order, so a spinner position maps directly to a unit
        // index in onItemSelected.
        val sizeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, foodDetails.supportedUnits)
        sizeAdapter.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item)
        findViewById<AppCompatSpinner>(R.id.layout_food_details_edit_recipe_size).adapter = sizeAdapter

        // indexOf gives -1 when the original unit is missing, for example when it was null. That
        // case and index 0 both select the first entry, and any other valid index is selected
        // directly.
        foodDetails.supportedUnits.indexOf(originalServingUnit).let {
            // always keep the original size readily available
            if (it > 0 && it < foodDetails.supportedUnits.size) {
                findViewById<AppCompatSpinner>(R.id.layout_food_details_edit_recipe_size).setSelection(it)
            } else {
                findViewById<AppCompatSpinner>(R.id.layout_food_details_edit_recipe_size).setSelection(0)
            }
        }

        findViewById<AppCompatSpinner>(R.id.layout_food_details_edit_recipe_size).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The tracking label is "Edit" when the screen has a log date and "Details"
                // otherwise.
                LoggingTracker.trackDetailsServingSizePickerClicked(this@FoodDetailsActivity, if (foodDetailsCartModel?.dateSelected != null) {
                    "Edit"
                } else {
                    "Details"
                })
                foodDetailsCartModel?.apply {
                    cartItem?.also {
                        // The unit is written first, so updateUpdateButton compares the new unit
                        // and rebuild looks up details for it.
                        it.servingUnit = foodDetails.supportedUnits[position]
                        updateUpdateButton()
                        foodDetailsViewModel?.apply {
                            setFoodDetailsCartModel(foodDetailsCartModel!!)
                        }
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
              // do nothing
            }
        }

    }

    /**
     * Sets the action button's label and enabled state from how the current picker value and unit
     * differ from the snapshot, then redraws the calories.
     */
    private fun updateUpdateButton() {
        // check if picker value has changed
        val shouldUpdate = findViewById<QuantityPickerButton>(R.id.recipe_details_quantity_picker_button)
            .currentPickerData.value.let {
                ((it != null && getOriginalServingSize() != it) || originalServingUnit != foodDetailsCartModel?.cartItem?.servingUnit)
            }
        // Without a log date the button is hidden. An item not yet in the cart always shows an
        // enabled Add to log.
        foodDetailsCartModel?.dateSelected?.let {
            if (foodDetailsCartModel?.itemAlreadyInCart == false) {
                findViewById<AppCompatTextView>(R.id.recipe_detils_update_log_button).isEnabled = true
                findViewById<AppCompatTextView>(R.id.recipe_detils_update_log_button).text = getString(R.string.add_to_log) }
            else {
                // When nothing changed but the original size was missing or non-positive, the item
                // still needs logging. Example: original 0 against an effective 1 gives Add to
                // log, enabled.
                if (!shouldUpdate && originalServingSize ?: 0f != getOriginalServingSize()) {
                    findViewById<AppCompatTextView>(R.id.recipe_detils_update_log_button).isEnabled = true
                    findViewById<AppCompatTextView>(R.id.recipe_detils_update_log_button).text =
                        getString(R.string.add_to_log)
                } else if (shouldUpdate) {
                    findViewById<AppCompatTextView>(R.id.recipe_detils_update_log_button).isEnabled = true
                    findViewById<AppCompatTextView>(R.id.recipe_detils_update_log_button).text =
                        if (originalServingSize ?: 0f > 0f) getString(R.string.update) else getString(R.string.add_to_log)
                } else {
                    // No change against a positive original: Update is shown but disabled.
                    // Example: original 2, picker 2, same unit.
                    findViewById<AppCompatTextView>(R.id.recipe_detils_update_log_button).text = getString(R.string.update)
                    findViewById<AppCompatTextView>(R.id.recipe_detils_update_log_button).isEnabled = false
                }
            }
        } ?: kotlin.run {
            findViewById<AppCompatTextView>(R.id.recipe_detils_update_log_button).visibility = View.GONE
        }

        // rebuild the view
        rebuild()
    }

    /**
     * Redraws the title and calories for the unit now in the cart item, using the last cached
     * details. Nothing changes if no details have arrived or the unit has no entry.
     */
    private fun rebuild() {
        // get the foodDetailsData and process it for the first time
        val foodDetailsData = foodDetailsViewModel?.foodDetails?.value
        val foodDetails = foodDetailsCartModel?.cartItem?.servingUnit?.let { currentUnit -> foodDetailsData?.foodDetailsByUnit?.get(currentUnit) }

        // rebuild the views with the specific serving unit
        foodDetails?.let {
            findViewById<ProgressBar>(R.id.meal_details_loading).visibility = View.GONE
            findViewById<LinearLayout>(R.id.meal_details_container).visibility = View.VISIBLE
            findViewById<TextView>(R.id.meal_details_title).apply {
                text = foodDetails.title
            }
            foodDetailsCartModel?.cartItem?.apply {
                // calories scale with the selected serving size
                val calories = ((if (servingSize > 0f) servingSize else 1f) *
                        (Utils.toLocaleFloat(foodDetails.totalCalories) / foodDetails.totalQuantity)).toString()
                findViewById<TextView>(R.id.meal_details_calories).apply {
                    text = getString(R.string.lbl_nutrition, calories, getString(R.string.lbl_kcal))
                }
                foodDetailsCartModel?.cartItem?.calories = calories
            }
        }
    }

    /**
     * Effective original size: the intent's value if above 0, else 1. A null or 0 size therefore
     * compares as 1.
     */
    private fun getOriginalServingSize(): Float {
        return if (originalServingSize ?: 0f > 0f) { originalServingSize!! } else {
            1f
        }
    }

    override fun onResume() {
        super.onResume()
        // Logs the screen view each time it resumes. A missing id or title is logged as the text
        // "null" through the string template.
        CommonEventsTracker.logCustomEvent(this@FoodDetailsActivity, "recipe_details_screen_viewed", mapOf(Pair("recipe_id", "${foodDetailsCartModel?.cartItem?.recipeId}"), Pair("recipe_name", "${foodDetailsCartModel?.cartItem?.title}")))
    }

    companion object {
        /**
         * Request code passed to startActivityForResult by both launch helpers.
         */
        const val RESULT_CODE = 1010
        private const val IMAGE_URL = "imageUrl"
        private const val FOOD_TITLE = "FOOD_TITLE"
        private const val MEAL_TYPE = "MEAL_TYPE"
        const val FOOD_CART_MODEL = "FOOD_CART_MODEL"

        /**
         * Opens this screen with a shared transition from clickedView, which must be a
         * TransformationLayout or the cast throws. mealType defaults to null, so confirming
         * returns a result rather than forwarding.
         */
        fun launchFoodDetails(activity: Activity,
                              foodDetailsCartModel: FoodDetailsCartModel, clickedView: View,
                              imageUrl: String,
                              foodTitle: String,
                              mealType: MealType? = null) {
            LoggingTracker.trackLogViewDetailsPageClicked(activity, "Food")
            val intent = Intent(activity, FoodDetailsActivity::class.java).apply {
                putExtra(FOOD_CART_MODEL, foodDetailsCartModel)
                putExtra(IMAGE_URL, imageUrl)
                putExtra(FOOD_TITLE, foodTitle)
                putExtra(MEAL_TYPE, mealType)
            }
            TransformationCompat.startActivityForResult(
                clickedView as TransformationLayout,
                intent,
                RESULT_CODE
            )
        }

        /**
         * Same launch with an empty image URL and title. It always passes breakfast as the meal
         * type, so confirming forwards the item to LogLandingActivity.
         */
        fun launchFoodDetails(activity: Activity, foodDetailsCartModel: FoodDetailsCartModel, clickedView: View) {
            LoggingTracker.trackLogViewDetailsPageClicked(activity,"Food")
            val intent = Intent(activity, FoodDetailsActivity::class.java).apply {
                putExtra(FOOD_CART_MODEL, foodDetailsCartModel)
                putExtra(IMAGE_URL, "")
                putExtra(FOOD_TITLE, "")
                putExtra(MEAL_TYPE, MealType.MEAL_TYPE_BREAKFAST)
            }
            TransformationCompat.startActivityForResult(
                clickedView as TransformationLayout,
                intent,
                RESULT_CODE
            )
        }
    }
}
