/*
 * Hosts the logging screens. The companion launchers put a meal type, an optional category tag or
 * cart items, and a pro-workout flag into the Intent. onCreate reads these extras into three
 * activity-scoped view models, seeds the basket and chosen date, sets the title and places one
 * landing fragment by meal type. The date picker and the results for request codes 1010 and 1050
 * write back through the view models, and the chosen-date LiveData refreshes the date label. Back
 * navigation pops fragments only while more than one entry is on the back stack.
 */
package com.caltabex.hint.log.landing.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.common.Utils
import com.caltabex.hint.log.LoggingTracker
import com.caltabex.hint.log.landing.DatePickerViewModel
import com.caltabex.hint.log.landing.ui.details.model.FoodDetailsCartModel
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutsCartItem
import com.caltabex.hint.log.landing.workouts.ui.LogWorkoutsLandingFragment
import com.caltabex.hint.log.landing.workouts.ui.WorkoutsLoggingViewModel
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.server.model.MealType.MEAL_TYPE_FASTING
import com.caltabex.hint.log.server.model.MealType.MEAL_TYPE_FEATURED
import com.caltabex.hint.log.server.model.MealType.MEAL_TYPE_WATER
import com.caltabex.hint.log.server.model.MealType.MEAL_TYPE_WORKOUT
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.skydoves.transformationlayout.TransformationCompat
import kotlinx.android.synthetic.main.activity_log.*
import java.util.Locale
import java.util.TimeZone

class LogLandingActivity : AppCompatActivity() {

    /**
     * These are assigned in onCreate, and every later access uses ?. so a missing model simply
     * skips the call.
     */
    private var foodLoggingViewModel: FoodLoggingViewModel? = null
    private var workoutsLoggingViewModel: WorkoutsLoggingViewModel? = null
    private var datePickerViewModel: DatePickerViewModel? = null

    /**
     * The launchers write these keys and onCreate reads them back, so both sides must keep them
     * identical.
     */
    companion object {
        const val CHOSEN_MEAL_TYPE = "CHOSEN_MEAL_TYPE"
        const val CHOSEN_RECIPES_TAG = "CHOSEN_RECIPES_TAG"
        const val CHOSEN_CATEGORY_TAG = "CHOSEN_CATEGORY_TAG"
        const val LAUNCH_PRO_WORKOUT = "LAUNCH_PRO_WORKOUT"

        /**
         * Each launcher records the tracking event before starting the activity. A null
         * categoryTag reaches onCreate as a null string, so the title falls back to the meal type.
         */
        fun launchActivity(context: Context, mealType: MealType, categoryTag: String? = null) {
            val intent = Intent(context, LogLandingActivity::class.java)
            intent.putExtra(CHOSEN_MEAL_TYPE, mealType)
            intent.putExtra(CHOSEN_CATEGORY_TAG, categoryTag)
            LoggingTracker.trackHomeLogTypeOptionSelected(context, mealType)
            context.startActivity(intent)
        }

        fun launchActivity(
            context: Context,
            mealType: MealType,
            meals: List<FoodDetailsCartModel>
        ) {
            val intent = Intent(context, LogLandingActivity::class.java)
            intent.putExtra(CHOSEN_MEAL_TYPE, mealType)
            // The meals are copied into an ArrayList because putParcelableArrayListExtra accepts
            // only that type.
            intent.putParcelableArrayListExtra(CHOSEN_RECIPES_TAG, ArrayList(meals))
            LoggingTracker.trackHomeLogTypeOptionSelected(context, mealType)
            context.startActivity(intent)
        }

        /**
         * The pro variant is the workout meal type plus a true LAUNCH_PRO_WORKOUT flag, which
         * onCreate checks at the workout branch.
         */
        fun launchProWorkoutActivity(context: Context) {
            val intent = Intent(context, LogLandingActivity::class.java)
            intent.putExtra(CHOSEN_MEAL_TYPE, MEAL_TYPE_WORKOUT)
            intent.putExtra(LAUNCH_PRO_WORKOUT, true)
            LoggingTracker.trackHomeLogTypeOptionSelected(context, MEAL_TYPE_WORKOUT)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is called before super.onCreate, so the transformation container is set up before
        // the activity restores or creates its content.
        TransformationCompat.onTransformationStartContainer(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)
        // ViewModelProvider(this) scopes each model to this activity, so the fragments hosted here
        // can share the same instances.
        foodLoggingViewModel = ViewModelProvider(this).get(FoodLoggingViewModel::class.java)
        // The as? cast yields null when the extra is absent or not a MealType. A null type matches
        // none of the branches below and gets LogMealsLandingFragment.
        foodLoggingViewModel?.chosenMealType =
            intent.getSerializableExtra(CHOSEN_MEAL_TYPE) as? MealType
        foodLoggingViewModel?.categoryTag = intent.getStringExtra(CHOSEN_CATEGORY_TAG)
        workoutsLoggingViewModel = ViewModelProvider(this).get(WorkoutsLoggingViewModel::class.java)
        datePickerViewModel = ViewModelProvider(this).get(DatePickerViewModel::class.java)
        // Carts are added in list order and each dated cart sets the chosen date, so the last
        // dated cart's date is the one that sticks.
        intent.getParcelableArrayListExtra<FoodDetailsCartModel>(CHOSEN_RECIPES_TAG)?.let {
            if (it.isNotEmpty())
                it.forEach { cart ->
                    foodLoggingViewModel?.addRecipeToBasket(cart)
                    cart.dateSelected?.also { date ->
                        datePickerViewModel?.setChosenDate(date)
                    }
                }
        }

        val foodLogLabel = getString(R.string.lbl_food_log)

        // Featured meals hide the date label with INVISIBLE rather than GONE, so the label keeps
        // its space and the back-press visibility test still passes.
        if (foodLoggingViewModel?.chosenMealType == MEAL_TYPE_FEATURED) {
            activity_log_food_date_picker.visibility = View.INVISIBLE
        }

        // The observer is bound to this activity's lifecycle. It rewrites the label whenever a
        // date comes from extras, the picker or a returned cart.
        datePickerViewModel?.chosenDateLiveData?.observe(this) { chosenDateMillis ->
            activity_log_food_date_picker.text =
                Utils.getFoodLogDateString(this, chosenDateMillis)
        }

        setSupportActionBar(activity_log_food_tool_bar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false)
            setHomeButtonEnabled(false)
            setDisplayShowTitleEnabled(false)

            // A non-empty category tag wins over the meal type for the title. For example, a type
            // string "lunch" becomes "Lunch", and a null type falls back to the food-log label.
            if (foodLoggingViewModel?.categoryTag.isNullOrEmpty())
                activity_log_food_title.text = foodLoggingViewModel?.chosenMealType?.type?.capitalize(Locale.US)
                    ?: foodLogLabel
            else
                activity_log_food_title.text =
                    foodLoggingViewModel?.categoryTag?.capitalize(Locale.US) ?: foodLogLabel
        }

        activity_log_food_back.setOnClickListener {
            onBackPressed()
        }

        activity_log_food_date_picker.setOnClickListener { askForDate() }

        // Exactly one landing fragment is placed, and it is added to the back stack. That makes
        // the count 1 once it is showing, which onBackPressed relies on.
        if (MEAL_TYPE_FASTING == foodLoggingViewModel?.chosenMealType) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.activity_log_fragment_container, LogFastingLandingFragment())
                .addToBackStack(LogFastingLandingFragment::class.simpleName)
                .commit()
        } else if (MEAL_TYPE_WATER == foodLoggingViewModel?.chosenMealType) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.activity_log_fragment_container, LogWaterLandingFragment())
                .addToBackStack(LogWaterLandingFragment::class.simpleName)
                .commit()
        } else if (MEAL_TYPE_WORKOUT == foodLoggingViewModel?.chosenMealType) {

            // The flag defaults to false, so a plain workout launch gets the no-argument fragment.
            if (intent.getBooleanExtra(LAUNCH_PRO_WORKOUT, false)) {
                supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.activity_log_fragment_container,
                        LogWorkoutsLandingFragment.newInstance(true)
                    )
                    .addToBackStack(LogWorkoutsLandingFragment::class.simpleName)
                    .commit()
            } else {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.activity_log_fragment_container, LogWorkoutsLandingFragment())
                    .addToBackStack(LogWorkoutsLandingFragment::class.simpleName)
                    .commit()
            }
        } else if (MEAL_TYPE_FEATURED == foodLoggingViewModel?.chosenMealType) {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.activity_log_fragment_container,
                    FeaturedMealsLandingFragment.newInstance()
                )
                .addToBackStack(FeaturedMealsLandingFragment::class.simpleName)
                .commit()
        } else {
            supportFragmentManager.beginTransaction()
                .replace(R.id.activity_log_fragment_container, LogMealsLandingFragment())
                .addToBackStack(LogMealsLandingFragment::class.simpleName)
                .commit()
        }
    }

    /**
     * The picker is limited to dates up to the local now, and FoodLogEntryDateValidator further
     * filters which days can be chosen.
     */
    private fun askForDate() {
        val builder = MaterialDatePicker.Builder.datePicker()
        builder.setTitleText("Pick the date to log your food")

        // The click is tracked only when a meal type is known.
        foodLoggingViewModel?.chosenMealType?.also {
            LoggingTracker.trackLogDatePickerClicked(this, it)
        }

        val constPB = CalendarConstraints.Builder()

        // The picker works in UTC millis. Adding the zone's current offset, which includes DST
        // savings only while DST is in effect, moves the end bound into local wall-clock time. For
        // example, a raw offset of 3,600,000 ms plus 3,600,000 ms of DST savings gives 7,200,000 ms.
        val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())

        // For example, with an offset of 7,200,000 ms the end bound is now plus two hours in UTC
        // millis, so today's local date stays selectable.
        constPB.setEnd(System.currentTimeMillis() + offset)
        constPB.setValidator(FoodLogEntryDateValidator())
        builder.setCalendarConstraints(constPB.build())

        val picker = builder.build()
        // A null selection is ignored.
        picker.addOnPositiveButtonClickListener { millis ->
            millis?.also {
                // This subtracts the offset in effect on the picked day, so the stored date is
                // that day's local midnight in System.currentTimeMillis terms.
                datePickerViewModel?.setChosenDate(millis - TimeZone.getDefault().getOffset(millis))
            }
        }
        // The picker's own toString serves as its fragment tag.
        picker.show(supportFragmentManager, picker.toString())

    }

    /**
     * Code 1010 returns a food cart under "FOOD_CART_MODEL". Code 1050 returns a workout item and
     * an optional position. Results that are not OK or have no data are passed straight to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (1010 == requestCode && null != data && RESULT_OK == resultCode) {
            val cart = data.getParcelableExtra<FoodDetailsCartModel>("FOOD_CART_MODEL")
            if (null != cart) {
                foodLoggingViewModel?.addRecipeToBasket(cart)
                cart.dateSelected?.also {
                    datePickerViewModel?.setChosenDate(it)
                }
                // After a cart is added, an open search fragment is left through the same back
                // logic.
                if (null != supportFragmentManager.findFragmentByTag("FoodSearchFragment"))
                    onBackPressed()
            }
        } else if (1050 == requestCode && RESULT_OK == resultCode && null != data) {
            val workoutItem =
                data.getParcelableExtra<WorkoutsCartItem>("WORKOUT_CART_ITEM_MODEL")
            val position =
                data.getIntExtra("WORKOUT_CART_ITEM_MODEL_POSITION", -1)

            // A position of -1 (the default when the extra is absent) means a new workout is
            // added. Any other value replaces the cart item at that index.
            if (position != -1) {
                workoutItem?.let {
                    workoutsLoggingViewModel?.updateWorkoutInCart(it, position)
                }
            } else {
                workoutItem?.let {
                    workoutsLoggingViewModel?.addWorkoutToCart(it)
                }
            }

        }
        // super is called for every code so that results can also be delivered to fragments.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The toolbar's up action follows the same rules as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // With only the landing fragment on the stack (count 1), the activity finishes instead of
        // popping to an empty container. For example, landing plus search gives a count of 2, so
        // one pop returns to landing.
        if (supportFragmentManager.backStackEntryCount > 1 && activity_log_food_date_picker.visibility != View.GONE) {
            try {
                supportFragmentManager.popBackStack()
            } catch (e: IllegalStateException) {
                Log.w("Exception", e.localizedMessage ?: "")
                finish()
            }
        } else {
            finish()
        }
    }
}
