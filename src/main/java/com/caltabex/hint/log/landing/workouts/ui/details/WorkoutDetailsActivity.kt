/*
 * Shows one workout's details under a collapsing toolbar and lets the user set duration, distance,
 * effort or per-set values, depending on the workout type. The result goes back to the caller as a
 * cart item. The launching intent supplies a list item and an optional cart position. onCreate
 * shows a loading state, asks the view model for details and fills the form when the details
 * LiveData emits. The set tables, pickers and text watchers all edit that LiveData's current value
 * in place, and the log button later reads it back through makeWorkoutsCartItem. A looping video,
 * a guardrail overlay for some types and analytics events run alongside.
 */
package com.caltabex.hint.log.landing.workouts.ui.details

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.caltabex.hint.R
import com.caltabex.hint.billing.PurchasesManager
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.common.SafeLet
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.common.ui.PickerBottomSheetFragment
import com.caltabex.hint.guardrail.GuardrailFeatureLocation
import com.caltabex.hint.guardrail.GuardrailOverlayFragment
import com.caltabex.hint.log.LoggingTracker
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutSet
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutType
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutsCartItem
import com.caltabex.hint.log.landing.workouts.ui.WorkoutsLoggingViewModel
import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager
import com.caltabex.hint.tracking.TrackingEventParamKey.WORKOUT_ID
import com.caltabex.hint.tracking.TrackingEventParamKey.WORKOUT_NAME
import com.caltabex.hint.tracking.TrackingEventParamKey.WORKOUT_TYPE
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.robinhood.ticker.TickerUtils
import com.skydoves.transformationlayout.TransformationAppCompatActivity
import com.skydoves.transformationlayout.TransformationCompat
import com.skydoves.transformationlayout.TransformationLayout
import kotlinx.android.synthetic.main.activity_workout_details.*
import java.util.Locale

/**
 * Implements the guardrail listener so the overlay fragment can report its dismissal through
 * onGuardrailDismissed.
 */
class WorkoutDetailsActivity : TransformationAppCompatActivity(),
    GuardrailOverlayFragment.GuardrailOverlayFragmentListener {
    /**
     * Thresholds on the effort seekbar's 0..100 scale. Progress up to 25 snaps to 0 (light), up to
     * 75 snaps to 50 (moderate), and anything higher snaps to 100 (vigorous).
     */
    private val ONE_FOURTH = 25
    private val THREE_FOURTH = 75
    /**
     * Last favorite value this screen knows. The favorite switch listener compares against it and
     * sends an update only when the checked value differs.
     */
    private var currentState: Boolean = false
    /**
     * Position of the cart item being edited, as given by the caller, or -1 when the screen was
     * opened for a new item. It is sent back in the result intent, and any other value relabels
     * the log button as update.
     */
    private var cartItemPosition: Int = -1
    /**
     * Item passed in by the launcher. Its duration, distance, effort and sets override the fetched
     * values, and its image, video and type are copied into the returned cart item.
     */
    internal var workoutsListItem: WorkoutsListItem? = null
    internal var workoutsLoggingViewModel: WorkoutsLoggingViewModel? = null

    private lateinit var playerView: PlayerView
    /**
     * Non-null only after setUpVideoPlayer has run, and that method assigns playerView first. The
     * lifecycle overrides use this null check as their guard before touching the lateinit
     * playerView.
     */
    private var exoPlayer: ExoPlayer? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workout_details)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Item to show; it may be null, in which case the header image falls back to the default
        // drawable.
        workoutsListItem = intent.getParcelableExtra(WORKOUT_CART_MODEL)
        val locationTracking = intent.getStringExtra(LOCATION_TRACKING)
        // The location is tracked only when the caller supplied one. When that same extra equals
        // "Summary", the buttons container is hidden instead of shown.
        locationTracking?.let {
            LoggingTracker.trackLogAddToCartFromListClicked(this, it, "Workouts")
        }
        if (intent.getStringExtra(LOCATION_TRACKING) == "Summary")
            workout_details_buttons_container.visibility = View.GONE
        else workout_details_buttons_container.visibility = View.VISIBLE
        // A missing extra yields -1, the new-item marker used by setupLogWorkoutButton and
        // returned in the result.
        cartItemPosition = intent.getIntExtra(WORKOUT_CART_ITEM_MODEL_POSITION, -1)

        // Scoped to this activity through ViewModelProvider, so the same instance holds the
        // details LiveData that every set edit and the log button use.
        workoutsLoggingViewModel = ViewModelProvider(this).get(WorkoutsLoggingViewModel::class.java)

        // Loads the item's image URL into the header, showing the default workout image while
        // loading and when the URL is null.
        Glide.with(this)
            .load(workoutsListItem?.imageUrl)
            .placeholder(R.drawable.ic_workout_default_image)
            .fallback(R.drawable.ic_workout_default_image)
            .into(activity_workout_details_expanded_image)

        // Without a video URL the video container stays hidden and no player is created, so
        // exoPlayer stays null for the lifecycle methods.
        workoutsListItem?.videoURL?.let { setUpVideoPlayer(it) } ?: run {
            workout_details_video_container.visibility = View.GONE
        }

        // The loading indicator stays until the details observer or the error observer replaces
        // it.
        workout_details_loading.visibility = View.VISIBLE
        workout_details_parent_container.visibility = View.GONE

        // Starts the shared-element return transition, then runs the overridden onBackPressed,
        // which also detaches the video player from its view.
        activity_workout_search_back.setOnClickListener {
            finishAfterTransition()
            onBackPressed()
        }

        //Adapting the toolbar UX
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        // Together with FLAG_LAYOUT_NO_LIMITS, this lets content draw under a transparent status
        // bar so the expanded header image reaches the top edge. The offset listener below then
        // switches icon colors as the bar collapses.
        window?.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)

        // Any non-null error message closes the screen. It is logged as a custom error event under
        // this class name, a generic toast is shown and the activity finishes with its transition.
        workoutsLoggingViewModel?.errorLiveData?.observe(this) { errorMessage ->
            errorMessage?.let {
                CommonEventsTracker.logCustomErrorEvent(this, javaClass.simpleName, errorMessage)
                workout_details_loading.visibility = View.GONE
                Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show()
                finishAfterTransition()
            }
        }

        // Runs on each emission of fetched details. Every type-specific section is hidden first
        // and only those for workout.type are shown again, so a later emission cannot leave
        // another type's controls visible.
        workoutsLoggingViewModel?.workoutDetailsResponseLiveData?.observe(this) { value ->

            value?.let { workout ->
                workout_details_loading.visibility = View.GONE
                workout_details_parent_container.visibility = View.VISIBLE

                workout_details_title.text = workout.workoutName
                workout_details_workout_description.text = workout.workoutDescription
                workout_details_favorite.isChecked = workout.favorite
                currentState = workout.favorite
                updateTextStateColors()

                workout_details_duration_container.visibility = View.GONE
                workout_details_distance_container.visibility = View.GONE
                workout_details_effort_container.visibility = View.GONE
                workout_details_sets_with_reps_and_weight_layout.visibility = View.GONE
                workout_details_sets_with_reps_layout.visibility = View.GONE
                workout_details_sets_with_duration_layout.visibility = View.GONE
                add_set_button.visibility = View.GONE

                // Values from the passed-in item win over server values, and each falls back to
                // the fetched value only when the item's field is null. For example, an item
                // carrying duration 45.0 shows 45 minutes even if the server sent 30. Because
                // workout is the LiveData's own value, these overrides are also what later set
                // edits and the log button see.
                workout.duration = workoutsListItem?.duration ?: workout.duration
                workout.distance = workoutsListItem?.distance ?: workout.distance
                workout.effort = workoutsListItem?.effort ?: workout.effort
                workout.sets = workoutsListItem?.sets ?: workout.sets

                // Each type gets its own controls. General shows duration, aerobic shows duration
                // plus distance, and anaerobic shows duration plus effort. The three set-based
                // types get a table and the add-set button. Any other type shows only title,
                // description and favorite.
                when (workout.type) {
                    WorkoutType.WORKOUT_GENERAL -> {
                        setupDurationPickerListeners()
                        setDurationValue(workout)
                        workout_details_duration_container.visibility = View.VISIBLE
                    }

                    WorkoutType.WORKOUT_AEROBIC -> {
                        setupDurationPickerListeners()
                        setDurationValue(workout)
                        workout_details_duration_container.visibility = View.VISIBLE

                        setupDistancePickerListeners()
                        setDistanceValue(workout)
                        workout_details_distance_container.visibility = View.VISIBLE
                    }

                    WorkoutType.WORKOUT_ANAEROBIC -> {
                        setupDurationPickerListeners()
                        setDurationValue(workout)
                        workout_details_duration_container.visibility = View.VISIBLE

                        // Maps the stored effort string to a seekbar stop: "moderate" gives 50,
                        // "vigorous" gives 100, and any other value, including null, gives 0.
                        effort_quantity_picker_effort_seekbar.progress = when (workout.effort) {
                            "moderate" -> 50
                            "vigorous" -> 100
                            else -> 0
                        }
                        effort_quantity_picker_effort_seekbar.max = 100
                        // Draws the labels and indicators for the initial progress before the
                        // snapping listener is attached.
                        updateSeekbarIndicator()

                        setupEffortPicker()
                        workout_details_effort_container.visibility = View.VISIBLE
                    }

                    WorkoutType.WORKOUT_WEIGHT_TRAINING -> {
                        setupAddSetButton(workout.type)
                        // A row is built only for a set that carries both repetitions and weight;
                        // a set missing either gets no row but stays in workout.sets. Rows are
                        // added with update left false, so existing sets are not appended to the
                        // list a second time.
                        workout.sets?.forEach { set ->
                            val reps = set.repetitions
                            val weight = set.weightInKgs
                            if (reps != null && weight != null) {
                                addSetRowWithRepsAndWeight(reps, weight)
                            }
                        }
                        workout_details_sets_with_reps_and_weight_layout.visibility = View.VISIBLE
                    }

                    WorkoutType.WORKOUT_BODY_WEIGHT -> {
                        setupAddSetButton(workout.type)
                        // A row is built only for a set whose repetitions are non-null, again
                        // without appending the set to workout.sets.
                        workout.sets?.forEach { set ->
                            val reps = set.repetitions
                            if (reps != null) {
                                addSetRowWithRepsOnly(reps)
                            }
                        }
                        workout_details_sets_with_reps_layout.visibility = View.VISIBLE
                    }

                    WorkoutType.WORKOUT_ISOMETRIC -> {
                        setupAddSetButton(workout.type)
                        // Only a set with a positive duration gets a row; a set of 0 seconds stays
                        // in the list but is not shown.
                        workout.sets?.forEach { set ->
                            val duration = set.durationInSecs!!
                            if (duration > 0) {
                                addSetRowWithDuration(duration)
                            }

                        }
                        workout_details_sets_with_duration_layout.visibility = View.VISIBLE
                    }

                    else -> {
                        // Handle unknown or unsupported workout types
                    }
                }
                workout_details_loading.visibility = View.GONE
                workout_details_parent_container.visibility = View.VISIBLE
            }
        }

        // Attached here, before any details arrive, so it also sees the isChecked value that the
        // details observer sets later.
        setupFavoriteButtonClickListener()
        activity_workout_details_app_bar.addOnOffsetChangedListener(object :
            AppBarLayout.OnOffsetChangedListener {
            // Turns the app bar offset into a collapse fraction. verticalOffset runs from 0 when
            // fully expanded down to -totalScrollRange when collapsed, so an offset of -300 with a
            // range of 600 gives 0.5. A null appBarLayout counts as fully expanded.
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                val percentage = appBarLayout?.let {
                    -verticalOffset.toFloat() / appBarLayout.totalScrollRange.toFloat()
                } ?: 0f

                // Only a fully collapsed bar (fraction exactly 1) gets dark status bar icons and a
                // back arrow tinted with the primary text color. Every other position clears the
                // status bar flags and uses a white arrow over the header image.
                when {
                    percentage == 1f -> {
                        window.decorView.systemUiVisibility =
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        activity_workout_search_back.imageTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(
                                activity_workout_details_app_bar.context,
                                R.color.text_color_primary
                            )
                        )
                    }

                    else -> {
                        window.decorView.systemUiVisibility = 0
                        activity_workout_search_back.imageTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(
                                activity_workout_details_app_bar.context,
                                R.color.plain_white
                            )
                        )
                    }
                }

                // Scales the overlap dimension by 1 - fraction, so the details container gets the
                // full top margin when expanded and none when collapsed; at 0.25 collapsed it
                // keeps 75 percent. Start, end and bottom margins are kept, and reassigning
                // layoutParams makes the new margin take effect.
                appBarLayout?.context?.resources?.let {
                    val newTopMargin =
                        (it.getDimensionPixelSize(R.dimen.food_details_top_negative_margin_overlap_effect) * (1 - percentage)).toInt()
                    val layoutParams =
                        workout_details_parent_container.layoutParams as? ViewGroup.MarginLayoutParams
                    if (layoutParams != null) {
                        layoutParams.setMargins(
                            layoutParams.marginStart,
                            newTopMargin,
                            layoutParams.marginEnd,
                            layoutParams.bottomMargin
                        )
                        workout_details_parent_container.layoutParams = layoutParams
                    }
                }
            }
        })

        //Initial fetch
        runIfAuthenticated { accessToken ->
            SafeLet.safeLet(accessToken, workoutsListItem?.workoutId) { token, workoutId ->
                workoutsLoggingViewModel?.fetchWorkoutDetails(token, workoutId)
            }
        }
        // Sets the button label and click handler now. The handler reads the details LiveData only
        // at tap time, so a tap before details load does nothing.
        setupLogWorkoutButton()

        // Guardrail only applies to weight training, body weight and isometric workouts
        if (guardrailEligible() &&
            savedInstanceState == null &&
            FirebaseRemoteConfigManager.isGuardrailEnabled(GuardrailFeatureLocation.PRO_WORKOUTS.value) &&
            !PurchasesManager.hasActiveSubscription()
        ) {
            // If guardrail trial time is complete, skip displaying the guardrail
            if (Utils.isGuardrailFreeTrialActive(this) && Utils.isWorkoutGuardrailTimeout(this)) {
                // Reached when the free trial is active and the workout guardrail time has run
                // out. The overlay is skipped and only a log line is written.
                Log.i("WorkoutDetailsActivity", "Guardrail has timed out")
            } else {
                // Records when the overlay was shown, then adds it over android.R.id.content. The
                // savedInstanceState == null check keeps this code from adding the overlay again
                // when the activity is recreated.
                Preferences.setWorkoutGuardrailSeenTime(this, System.currentTimeMillis())
                // The transaction goes on the back stack, so a back press first pops the overlay
                // before leaving the details screen.
                supportFragmentManager?.beginTransaction()
                    ?.add(
                        android.R.id.content,
                        GuardrailOverlayFragment.newInstance(GuardrailFeatureLocation.PRO_WORKOUTS)
                    )
                    ?.addToBackStack("GuardrailOverlayFragment")
                    ?.commit()
            }
        }
        // Params for the screen-view event. A missing item or field is sent as an empty string.
        val workoutType: String = workoutsListItem?.type ?: ""
        val workoutName: String = workoutsListItem?.workoutName ?: ""
        val workoutId: String = workoutsListItem?.workoutId ?: ""
        val eventParams = mapOf(
            WORKOUT_TYPE.value to workoutType,
            WORKOUT_NAME.value to workoutName,
            WORKOUT_ID.value to workoutId
        )
        CommonEventsTracker.logCustomEvent(
            this,
            "workout_details_screen_viewed",
            eventParams
        )
    }

    /**
     * True only for a non-null item whose type string exactly matches one of the three set-based
     * type names. This checks the raw string from the list item, not the WorkoutType used for
     * rendering.
     */
    private fun guardrailEligible(): Boolean {
        return workoutsListItem != null && (
                workoutsListItem?.type == "Weight Training" ||
                        workoutsListItem?.type == "Body Weight" ||
                        workoutsListItem?.type == "Isometric"
                )
    }

    /*
     * Attaches an ExoPlayer to the layout's PlayerView and starts looping playback of the video
     */

    private fun setUpVideoPlayer(url: String) {
        // Assigned before exoPlayer is built, so whenever exoPlayer is non-null the lateinit
        // playerView is already initialized.
        playerView = findViewById(R.id.activity_workout_details_video_player)

        // Implement video player
        val trackSelector = DefaultTrackSelector(this)
        // Buffer settings in milliseconds, in this order: minimum buffer, maximum buffer, buffer
        // needed to start playback, and buffer needed to resume after a rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                2500,
                5000,
                1500,
                2000
            ).build()
        exoPlayer = ExoPlayer.Builder(this)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .build()
        playerView.player = exoPlayer
        val mediaItem = MediaItem.fromUri(Uri.parse(url))
        exoPlayer?.setMediaItem(mediaItem)
        // REPEAT_MODE_ALL loops the single media item. playWhenReady makes playback start as soon
        // as enough has buffered after prepare.
        exoPlayer?.repeatMode = Player.REPEAT_MODE_ALL
        exoPlayer?.prepare()
        exoPlayer?.playWhenReady = true
        // Show video player
        workout_details_video_container.visibility = View.VISIBLE

    }

    /**
     * Detaches the view from the player without pausing or releasing it; release happens in
     * onDestroy.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        exoPlayer?.let {
            // Detach player from UI
            runOnUiThread {
                playerView.visibility = View.GONE
                playerView.player = null
            }
        }
    }

    /**
     * Reattaches the player that onPause detached and resumes playback. Nothing happens when no
     * video was set up.
     */
    override fun onResume() {
        super.onResume()
        exoPlayer?.let {
            // Attach player to UI again and continue playback
            playerView.visibility = View.VISIBLE
            playerView.player = it
            it.playWhenReady = true
        }
    }

    /**
     * Hides and detaches the view and pauses the player but keeps the player, so onResume can
     * continue from the same position.
     */
    override fun onPause() {
        super.onPause()
        exoPlayer?.let {
            runOnUiThread {
                // Detach player from UI
                playerView.visibility = View.GONE
                playerView.player = null

                //Detach data source & halt playback
                it.playWhenReady = false
                it.pause()
            }
        }
    }

    /**
    1. Release all resources in the event of the activity being torn down (exiting the app) and
    2. Set the exoPlayer instance to be gc'd
     **/

    override fun onDestroy() {
        // Releases the player and clears the reference so later callbacks find it null.
        // runOnUiThread runs the block at once when already on the main thread.
        super.onDestroy()
        exoPlayer?.let {
            // Detach player from UI
            runOnUiThread {
                playerView.player = null

                //Detach data source & halt playback
                it.release()
                exoPlayer = null
            }
        }
    }

    /**
     * Snaps the seekbar to the three stops 0, 50 and 100. Setting seekBar.progress calls
     * onProgressChanged again with a multiple of 50, which only refreshes the indicator, so the
     * snap goes no deeper. Example: a drag to 30 is at most 75 and snaps to 50 (moderate), while
     * 80 snaps to 100.
     */
    private fun setupEffortPicker() {
        effort_quantity_picker_effort_seekbar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                // only focus on multiples of 50
                if (progress % 50 == 0) {
                    updateSeekbarIndicator()
                    return
                }

                when {
                    // Both thresholds are inclusive: 25 snaps down to 0 and 75 snaps to 50.
                    progress <= ONE_FOURTH -> seekBar?.progress = 0
                    progress <= THREE_FOURTH -> seekBar?.progress = 50
                    else -> seekBar?.progress = 100
                }
                updateSeekbarIndicator()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }

    /**
     * Picks one of three label and indicator states using the same thresholds as the snapping. The
     * matching label is enabled and the indicator at that stop is hidden, while the other two
     * indicators stay visible. For example, progress 0 enables the light label and hides the start
     * indicator.
     */
    private fun updateSeekbarIndicator() {

        if (effort_quantity_picker_effort_seekbar.progress <= ONE_FOURTH) {
            effort_quantity_picker_effort_light_lbl.isEnabled = true
            effort_quantity_picker_effort_moderate_lbl.isEnabled = false
            effort_quantity_picker_effort_vigorous_lbl.isEnabled = false
            effort_quantity_picker_effort_start_indicator.visibility = View.GONE
            effort_quantity_picker_effort_middle_indicator.visibility = View.VISIBLE
            effort_quantity_picker_effort_end_indicator.visibility = View.VISIBLE

        } else if (effort_quantity_picker_effort_seekbar.progress <= THREE_FOURTH) {
            effort_quantity_picker_effort_light_lbl.isEnabled = false
            effort_quantity_picker_effort_moderate_lbl.isEnabled = true
            effort_quantity_picker_effort_vigorous_lbl.isEnabled = false
            effort_quantity_picker_effort_start_indicator.visibility = View.VISIBLE
            effort_quantity_picker_effort_middle_indicator.visibility = View.GONE
            effort_quantity_picker_effort_end_indicator.visibility = View.VISIBLE
        } else {
            effort_quantity_picker_effort_light_lbl.isEnabled = false
            effort_quantity_picker_effort_moderate_lbl.isEnabled = false
            effort_quantity_picker_effort_vigorous_lbl.isEnabled = true
            effort_quantity_picker_effort_start_indicator.visibility = View.VISIBLE
            effort_quantity_picker_effort_middle_indicator.visibility = View.VISIBLE
            effort_quantity_picker_effort_end_indicator.visibility = View.GONE
        }
    }

    /**
     * Formats the distance with two decimals in Locale.US, so the separator is a dot, then splits
     * the text at the point. Example: 5.5 becomes "5.50", giving "5" and "50". A null distance
     * gives "0" and "00".
     */
    private fun setDistanceValue(workout: WorkoutDetailsUiModel) {
        val distance = String.format(Locale.US, "%02.02f", workout.distance?.toFloat() ?: 0f)
        distance_hour_picker_current_pick.text = distance.split(".")[0]
        distance_minute_picker_current_pick.text = distance.split(".")[1]
    }

    /**
     * The increment and decrement buttons act on whichever pick is selected, keeping it within
     * 0..99 and writing it back zero-padded to two digits. Tapping a pick selects it, recolors the
     * picks and opens a bottom-sheet picker for 0..99 at the current value. The chosen value comes
     * back through a listener built with this activity. By default the part after the decimal
     * point is selected.
     */
    private fun setupDistancePickerListeners() {
        distance_quantity_picker_increment.setOnClickListener {
            val pick =
                if (distance_hour_picker_current_pick.isSelected) distance_hour_picker_current_pick else distance_minute_picker_current_pick
            // Parses the shown text as an integer, so each pick must hold plain digits.
            val next = pick.text.toInt() + 1
            if (next <= 99) {
                pick.text = String.format("%02d", next)
            }
        }

        distance_quantity_picker_decrement.setOnClickListener {
            val pick =
                if (distance_hour_picker_current_pick.isSelected) distance_hour_picker_current_pick else distance_minute_picker_current_pick
            if (pick.text.toInt() > 0) {
                pick.text = String.format("%02d", pick.text.toInt() - 1)
            }
        }

        distance_hour_picker_current_pick.setOnClickListener {
            distance_hour_picker_current_pick.isSelected = true
            distance_minute_picker_current_pick.isSelected = false
            updateTextStateColors()

            val fragment = PickerBottomSheetFragment.launchPicker(
                R.string.default_picker_formatter,
                0,
                99,
                distance_hour_picker_current_pick.text.toInt(),
                true
            )
            fragment.setValuePickedListener(DistanceHourPickerListener(this))
            fragment.show(supportFragmentManager, null)
        }

        distance_minute_picker_current_pick.setOnClickListener {
            distance_hour_picker_current_pick.isSelected = false
            distance_minute_picker_current_pick.isSelected = true
            updateTextStateColors()

            val fragment = PickerBottomSheetFragment.launchPicker(
                R.string.default_picker_formatter,
                0,
                99,
                distance_minute_picker_current_pick.text.toInt(),
                true
            )
            fragment.setValuePickedListener(DistanceMinutePickerListener(this))
            fragment.show(supportFragmentManager, null)
        }

        // default selection
        distance_hour_picker_current_pick.isSelected = false
        distance_minute_picker_current_pick.isSelected = true
        // Gives both ticker views the digit list they animate through when their text changes.
        distance_hour_picker_current_pick.setCharacterLists(TickerUtils.provideNumberList())
        distance_minute_picker_current_pick.setCharacterLists(TickerUtils.provideNumberList())
    }

    /**
     * Splits a total in minutes into hours and minutes, dropping any fraction. Example: 95.0 gives
     * "01" and "35", and null gives "00" and "00".
     */
    private fun setDurationValue(workout: WorkoutDetailsUiModel) {
        val value = workout.duration ?: 0.0

        val hours: Int = value.toInt() / 60
        duration_hour_picker_current_pick.text = String.format("%02d", hours)

        val minutes: Int = value.toInt() % 60
        duration_minute_picker_current_pick.text = String.format("%02d", minutes)
    }

    /**
     * Same pattern as the distance picker, with different limits. The minute bottom sheet allows
     * 0..59 and the hour sheet 0..99, while the increment button caps either selected pick at 59.
     */
    private fun setupDurationPickerListeners() {
        duration_quantity_picker_increment.setOnClickListener {
            val pick =
                if (duration_hour_picker_current_pick.isSelected) duration_hour_picker_current_pick else duration_minute_picker_current_pick
            val next = pick.text.toInt() + 1
            if (next <= 59) {
                pick.text = String.format("%02d", next)
            }
        }

        duration_quantity_picker_decrement.setOnClickListener {
            val pick =
                if (duration_hour_picker_current_pick.isSelected) duration_hour_picker_current_pick else duration_minute_picker_current_pick
            if (pick.text.toInt() > 0) {
                pick.text = String.format("%02d", pick.text.toInt() - 1)
            }
        }

        duration_hour_picker_current_pick.setOnClickListener {
            duration_hour_picker_current_pick.isSelected = true
            duration_minute_picker_current_pick.isSelected = false
            updateTextStateColors()

            val fragment = PickerBottomSheetFragment.launchPicker(
                R.string.default_picker_formatter,
                0,
                99,
                duration_hour_picker_current_pick.text.toInt(),
                true
            )
            fragment.setValuePickedListener(DurationHourPickerListener(this))
            fragment.show(supportFragmentManager, null)
        }

        duration_minute_picker_current_pick.setOnClickListener {
            duration_hour_picker_current_pick.isSelected = false
            duration_minute_picker_current_pick.isSelected = true
            updateTextStateColors()

            val fragment = PickerBottomSheetFragment.launchPicker(
                R.string.default_picker_formatter,
                0,
                59,
                duration_minute_picker_current_pick.text.toInt(),
                true
            )
            fragment.setValuePickedListener(DurationMinutePickerListener(this))
            fragment.show(supportFragmentManager, null)
        }

        // default selection
        duration_hour_picker_current_pick.isSelected = false
        duration_minute_picker_current_pick.isSelected = true
        duration_hour_picker_current_pick.setCharacterLists(TickerUtils.provideNumberList())
        duration_minute_picker_current_pick.setCharacterLists(TickerUtils.provideNumberList())
    }

    /**
     * Shows the add-set button. Each tap appends a row with fixed starting values for the type: 10
     * reps at 10.0 kg, 10 reps, or 30 seconds. Passing update = true also appends a matching
     * WorkoutSet to the details list, so the new row has a list entry at its position. Any other
     * type only logs.
     */
    private fun setupAddSetButton(workoutType: WorkoutType) {
        add_set_button.visibility = View.VISIBLE
        add_set_button.setOnClickListener {
            when (workoutType) {
                WorkoutType.WORKOUT_WEIGHT_TRAINING -> {
                    addSetRowWithRepsAndWeight(10, 10.0, true) // Example reps and weight
                }
                WorkoutType.WORKOUT_BODY_WEIGHT -> {
                    addSetRowWithRepsOnly(10, true) // Example reps only
                }
                WorkoutType.WORKOUT_ISOMETRIC -> {
                    addSetRowWithDuration(30, true) // Example duration
                }
                else -> {
                    Log.i("WorkoutDetailsActivity", "Unknown workout type: $workoutType")
                }
            }
        }
    }

    /**
     * Builds one row: set number, reps field, kg field and remove button. The set number is the
     * table's child count before adding; with the header row as child 0, the first set is labelled
     * 1. A row's list index is its child index minus one, recomputed on every edit and removal, so
     * it stays right after earlier rows are deleted.
     */
    private fun addSetRowWithRepsAndWeight(reps: Int, weight: Double, update: Boolean = false) {
        val setNumber = sets_with_reps_and_weight_table_layout.childCount

        val row = TableRow(this).apply {
            layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.LEFT
        }
        val setNumberTextView = createSetNumberTextView(setNumber)

        val repsInputLayout = createTextInputLayout(" reps")
        val repsEditText = createRepsEditText(reps)
        repsInputLayout.addView(repsEditText)

        val weightInputLayout = createTextInputLayout(" kg")
        val weightEditText = createWeightEditText(weight)
        weightInputLayout.addView(weightEditText)

        val removeButton = createRemoveButton().apply {
            setOnClickListener {
                val tableLayout: TableLayout =
                    this@WorkoutDetailsActivity.findViewById(R.id.sets_with_reps_and_weight_table_layout)
                // The header is child 0, so the row at child 3 maps to sets index 2. The removal
                // is refused, with an error log, when that index is outside the current list.
                val index = tableLayout.indexOfChild(row) - 1
                if (index >= 0 && index < (workoutsLoggingViewModel?.workoutDetailsResponseLiveData?.value?.sets?.size
                        ?: 0)
                ) {
                    this@WorkoutDetailsActivity.findViewById<TableLayout>(R.id.sets_with_reps_and_weight_table_layout).removeView(
                        row
                    )
                    // Renumber the remaining rows, skipping the header row
                    val rowCount = tableLayout.childCount
                    // Relabels the remaining rows from 1 so numbers stay consecutive. The cast
                    // assumes every non-header child is a TableRow whose first child is the number
                    // TextView.
                    for (i in 1 until rowCount) {
                        val tableRow = tableLayout.getChildAt(i) as TableRow
                        (tableRow.getChildAt(0) as TextView).text = i.toString()
                    }
                    // The list entry is removed after the view, using the index computed before
                    // the view was removed.
                    workoutsLoggingViewModel?.workoutDetailsResponseLiveData?.value?.sets?.removeAt(
                        index
                    )
                } else {
                    Log.e(
                        "RemoveRow",
                        "Invalid row index: $index where size is ${workoutsLoggingViewModel?.workoutDetailsResponseLiveData?.value?.sets?.size}"
                    )
                }
            }
        }

        row.addView(setNumberTextView)
        row.addView(repsInputLayout)
        row.addView(weightInputLayout)
        row.addView(removeButton)

        findViewById<TableLayout>(R.id.sets_with_reps_and_weight_table_layout).addView(row)

        if (update) {
            // Only rows added through the add-set button create a list entry. Rows for existing
            // sets pass update = false because their sets are already in the list.
            val workoutSet = WorkoutSet(reps, weight, null, 60)
            workoutsLoggingViewModel?.workoutDetailsResponseLiveData?.value?.sets?.add(workoutSet)
        }

        // A focused field turns the primary color with the cursor moved to the end of its text; an
        // unfocused field goes back to the secondary color.
        repsEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                repsEditText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                val length = repsEditText.text?.length
                length?.let { repsEditText.setSelection(it) }
            } else {
                repsEditText.setTextColor(ContextCompat.getColor(this, R.color.text_color_secondary))
            }
        }

        repsEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs after every edit. Text that does not parse as an integer, such as an empty
            // field, is stored as 0 reps. The watcher is attached after the field's initial
            // setText, so building the row does not write back into the list.
            override fun afterTextChanged(s: Editable?) {
                val updatedReps = s.toString().toIntOrNull() ?: 0
                updateWorkoutSetReps(sets_with_reps_and_weight_table_layout.indexOfChild(row) - 1, updatedReps)
                Log.i("WorkoutDetailsActivity", "Updated reps: $updatedReps")
            }

        })

        weightEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                weightEditText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                val length = weightEditText.text?.length
                length?.let { weightEditText.setSelection(it) }
            } else {
                weightEditText.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.text_color_secondary
                    )
                )
            }
        }

        weightEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Text that does not parse as a double, including an empty field, is stored as 0.0 kg.
            override fun afterTextChanged(s: Editable?) {
                val updatedWeight = s.toString().toDoubleOrNull() ?: 0.0
                updateWorkoutSetWeight(sets_with_reps_and_weight_table_layout.indexOfChild(row) - 1, updatedWeight)
            }
        })
    }

    /**
     * Same layout, numbering and list bookkeeping as the reps-and-weight row, without the weight
     * column. A new set stores only repetitions.
     */
    private fun addSetRowWithRepsOnly(reps: Int, update: Boolean = false) {
        val setNumber = sets_with_reps_table_layout.childCount

        val row = TableRow(this).apply {
            layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.LEFT
        }
        val setNumberTextView = createSetNumberTextView(setNumber)

        val repsInputLayout = createTextInputLayout(" reps")
        val repsEditText = createRepsEditText(reps)
        repsInputLayout.addView(repsEditText)

        val removeButton = createRemoveButton().apply {
            setOnClickListener {
                val tableLayout: TableLayout =
                    this@WorkoutDetailsActivity.findViewById(R.id.sets_with_reps_table_layout)
                val index = tableLayout.indexOfChild(row) - 1
                if (index >= 0 && index < (workoutsLoggingViewModel?.workoutDetailsResponseLiveData?.value?.sets?.size
                        ?: 0)
                ) {
                    this@WorkoutDetailsActivity.findViewById<TableLayout>(R.id.sets_with_reps_table_layout).removeView(row)
                    // Renumber the remaining rows, skipping the header row
                    val rowCount = tableLayout.childCount
                    for (i in 1 until rowCount) {
                        val tableRow = tableLayout.getChildAt(i) as TableRow
                        (tableRow.getChildAt(0) as TextView).text = i.toString()
                    }
                    workoutsLoggingViewModel?.workoutDetailsResponseLiveData?.value?.sets?.removeAt(
                        index
                    )
                } else {
                    Log.e(
                        "RemoveRow",
                        "Invalid row index: $index where size is ${workoutsLoggingViewModel?.workoutDetailsResponseLiveData?.value?.sets?.size}"
                    )
                }
            }
        }

        row.addView(setNumberTextView)
        row.addView(repsInputLayout)
        row.addView(removeButton)

        findViewById<TableLayout>(R.id.sets_with_reps_table_layout).addView(row)

        if (update) {
            val workoutSet = WorkoutSet(reps, null, null, 60)
            workoutsLoggingViewModel?.workoutDetailsResponseLiveData?.value?.sets?.add(workoutSet)
        }

        repsEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                repsEditText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                val length = repsEditText.text?.length
                length?.let { repsEditText.setSelection(it) }
            } else {
                repsEditText.setTextColor(ContextCompat.getColor(this, R.color.text_color_secondary))
            }
        }

        repsEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val updatedReps = s.toString().toIntOrNull() ?: 0
                updateWorkoutSetReps(sets_with_reps_table_layout.indexOfChild(row) - 1, updatedReps)
            }
        })
    }

    /**
     * Same layout, numbering and list bookkeeping for timed sets. The value is in seconds and
     * shown with a secs suffix, and a new set stores only the duration.
     */
    private fun addSetRowWithDuration(duration: Int, update: Boolean = false) {
        /*
        * As a counter to indicate the set number
        */
        val setNumber = sets_with_duration_table_layout.childCount

        val row = TableRow(this).apply {
            layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.LEFT
        }
        val setNumberTextView = createSetNumberTextView(setNumber)

        val durationInputLayout = createTextInputLayout(" secs")
        val durationEditText = createDurationEditText(duration)
        durationInputLayout.addView(durationEditText)

        val removeButton = createRemoveButton().apply {
            setOnClickListener {
                val tableLayout: TableLayout =
                    this@WorkoutDetailsActivity.findViewById(R.id.sets_with_duration_table_layout)
                val index = tableLayout.indexOfChild(row) - 1
                if (index >= 0 && index < (workoutsLoggingViewModel?.workoutDetailsResponseLiveData?.value?.sets?.size
                        ?: 0)
                ) {
                    this@WorkoutDetailsActivity.findViewById<TableLayout>(R.id.sets_with_duration_table_layout).removeView(row)
                    // Renumber the remaining rows, skipping the header row
                    val rowCount = tableLayout.childCount
                    for (i in 1 until rowCount) {
                        val tableRow = tableLayout.getChildAt(i) as TableRow
                        (tableRow.getChildAt(0) as TextView).text = i.toString()
                    }
                    workoutsLoggingViewModel?.workoutDetailsResponseLiveData?.value?.sets?.removeAt(
                        index
                    )
                } else {
                    Log.e(
                        "RemoveRow",
                        "Invalid row index: $index where size is ${workoutsLoggingViewModel?.workoutDetailsResponseLiveData?.value?.sets?.size}"
                    )
                }
            }
        }

        row.addView(setNumberTextView)
        row.addView(durationInputLayout)
        row.addView(removeButton)

        findViewById<TableLayout>(R.id.sets_with_duration_table_layout).addView(row)

        if (update) {
            val workoutSet = WorkoutSet(null, null, duration, 60)
            workoutsLoggingViewModel?.workoutDetailsResponseLiveData?.value?.sets?.add(workoutSet)
        }

        durationEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                durationEditText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                val length = durationEditText.text?.length
                length?.let { durationEditText.setSelection(it) }
            } else {
                durationEditText.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.text_color_secondary
                    )
                )
            }
        }

        durationEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val updatedDuration = s.toString().toIntOrNull() ?: 0
                updateWorkoutSetDuration(sets_with_duration_table_layout.indexOfChild(row) - 1, updatedDuration)
            }
        })
    }

    /**
     * Number-only field with its background removed, so inside a TextInputLayout with no box only
     * the number and its suffix show.
     */
    private fun createRepsEditText(reps: Int): TextInputEditText {
        return TextInputEditText(this).apply {
            layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(reps.toString())
            setTextAppearance(R.style.WorkoutDetailsEditTextStyle)
            background = null
            textAlignment = View.TEXT_ALIGNMENT_TEXT_END
        }
    }

    /**
     * Allows decimal input. Double.toString shows 10.0 as "10.0".
     */
    private fun createWeightEditText(weight: Double): TextInputEditText {
        return TextInputEditText(this).apply {
            layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER
            inputType =
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText(weight.toString())
            setTextAppearance(R.style.WorkoutDetailsEditTextStyle)
            background = null
            textAlignment = View.TEXT_ALIGNMENT_TEXT_END
        }
    }

    private fun createDurationEditText(duration: Int): TextInputEditText {
        return TextInputEditText(this).apply {
            layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(duration.toString())
            setTextAppearance(R.style.WorkoutDetailsEditTextStyle)
            background = null
            textAlignment = View.TEXT_ALIGNMENT_TEXT_END
        }
    }

    /**
     * Weighted 1f like the input layouts and the remove button, so these row cells share the row
     * width equally.
     */
    private fun createSetNumberTextView(setNumber: Int): TextView {
        return TextView(this).apply {
            text = setNumber.toString()
            setTextAppearance(R.style.WorkoutDetailsTextViewStyle)
            gravity = Gravity.CENTER
            layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
    }

    /**
     * Wraps an edit text and shows the unit, such as " reps", as suffix text after the value, with
     * no box background drawn.
     */
    private fun createTextInputLayout(suffix: String): TextInputLayout {
        return TextInputLayout(this).apply {
            layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT,
                1f // weight
            )
            gravity = Gravity.CENTER
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_NONE
            setSuffixTextAppearance(R.style.WorkoutDetailsSuffixTextStyle)
            suffixText = suffix
        }
    }

    /**
     * Image-only button with its background cleared. The 56 top padding is in raw pixels, not dp.
     */
    private fun createRemoveButton(): ImageButton {
        return ImageButton(this).apply {
            layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT,
                1f // weight
            )
            setImageResource(R.drawable.ic_delete_accnt)
            setBackgroundResource(0) // Remove background
            setPadding(0, 56, 0, 0)
        }
    }

    private fun updateSetNumbers() {
    }

    /**
     * Writes into the LiveData's current set list in place without posting a new value, so the
     * details observer does not run again; the log button reads these edits later. setNumber is
     * the row's child index minus the header and must be a valid index into that list.
     */
    private fun updateWorkoutSetReps(setNumber: Int, reps: Int) {
        workoutsLoggingViewModel?.workoutDetailsResponseLiveData?.value?.sets?.get(setNumber)?.repetitions =
            reps
        Log.i("WorkoutDetailsActivity", "Updated set $setNumber with reps: $reps")
    }

    private fun updateWorkoutSetWeight(setNumber: Int, weight: Double) {
        workoutsLoggingViewModel?.workoutDetailsResponseLiveData?.value?.sets?.get(setNumber)?.weightInKgs =
            weight
        Log.i("WorkoutDetailsActivity", "Updated set $setNumber with weight: $weight")
    }

    private fun updateWorkoutSetDuration(setNumber: Int, duration: Int) {
        workoutsLoggingViewModel?.workoutDetailsResponseLiveData?.value?.sets?.get(setNumber)?.durationInSecs =
            duration
        Log.i("WorkoutDetailsActivity", "Updated set $setNumber with duration: $duration")
    }

    /**
     * Ignores a change equal to currentState. Otherwise it records the new value and, once an
     * access token is available, sends the new favorite flag for this workout id.
     */
    private fun setupFavoriteButtonClickListener() {
        workout_details_favorite.setOnCheckedChangeListener { _, isChecked ->
            if (currentState == isChecked) return@setOnCheckedChangeListener
            currentState = isChecked
            runIfAuthenticated { accessToken ->
                workoutsLoggingViewModel?.updateFavoriteWorkout(
                    accessToken,
                    workoutsListItem?.workoutId,
                    isChecked
                )
            }
        }
    }

    /**
     * When editing (position other than -1) the button reads update. A tap after details have
     * loaded builds a cart item from the current controls and logs an analytics event. It then
     * returns RESULT_OK with the item and the original position and closes the screen.
     */
    private fun setupLogWorkoutButton() {
        if (cartItemPosition != -1) {
            workout_details_log_button.text = getString(R.string.update)
        }
        workout_details_log_button.visibility = View.VISIBLE
        workout_details_log_button.setOnClickListener {
            workoutsLoggingViewModel?.let {
                it.workoutDetailsResponseLiveData?.let { workout ->
                    val value = workout.value
                    value?.let {
                        val cartItem = makeWorkoutsCartItem(value)
                        val resultIntent = Intent().apply {
                            putExtra(WORKOUT_CART_ITEM_MODEL, cartItem)
                            putExtra(WORKOUT_CART_ITEM_MODEL_POSITION, cartItemPosition)
                        }
                        val eventParams = mapOf(
                            WORKOUT_ID.value to value.workoutId,
                            WORKOUT_NAME.value to value.workoutName,
                            WORKOUT_TYPE.value to (workoutsListItem?.type ?: "")
                        )
                        CommonEventsTracker.logCustomEvent(
                            this,
                            "added_workout_to_cart",
                            eventParams
                        )
                        setResult(Activity.RESULT_OK, resultIntent)
                        finishAfterTransition()
                    }
                }
            }
        }
    }


    /**
     * Highlight selected number picker fragment
     */
    private fun updateTextStateColors() {
        // All four picks are recolored on each call, including those in hidden sections. Only each
        // pick's own selected flag decides its color, so callers set the flags before calling.
        duration_minute_picker_current_pick.setTextColor(
            ContextCompat.getColor(
                this,
                if (duration_minute_picker_current_pick.isSelected)
                    R.color.colorPrimary
                else
                    R.color.workout_details_gray
            )
        )
        duration_hour_picker_current_pick.setTextColor(
            ContextCompat.getColor(
                this,
                if (duration_hour_picker_current_pick.isSelected)
                    R.color.colorPrimary
                else
                    R.color.workout_details_gray
            )
        )
        distance_hour_picker_current_pick.setTextColor(
            ContextCompat.getColor(
                this,
                if (distance_hour_picker_current_pick.isSelected)
                    R.color.colorPrimary
                else
                    R.color.workout_details_gray
            )
        )
        distance_minute_picker_current_pick.setTextColor(
            ContextCompat.getColor(
                this,
                if (distance_minute_picker_current_pick.isSelected)
                    R.color.colorPrimary
                else
                    R.color.workout_details_gray
            )
        )
    }

    /**
     * Total minutes from the two duration picks: "01" and "35" give 1 × 60 + 35 = 95.0.
     */
    private fun getCurrentChosenDuration(): Double = ((duration_hour_picker_current_pick.text.toInt() * 60) + duration_minute_picker_current_pick.text.toInt()).toDouble()

    /**
     * Fills only the fields the type uses, from the current controls or the set list, and leaves
     * the rest null. General and aerobic take duration, and aerobic also takes distance. Anaerobic
     * takes duration and effort. The three set-based types take workout.sets as edited in place by
     * the rows.
     */
    private fun makeWorkoutsCartItem(workout: WorkoutDetailsUiModel): WorkoutsCartItem {
        return when (workout.type) {
            WorkoutType.WORKOUT_GENERAL,
            -> WorkoutsCartItem(
                id = workout.workoutId,
                name = workout.workoutName,
                imageURL = workoutsListItem?.imageUrl,
                distance = null,
                duration = getCurrentChosenDuration(),
                effort = null,
                sets = null,
                type = workoutsListItem?.type,
                videoURL = workoutsListItem?.videoURL
            )

            WorkoutType.WORKOUT_AEROBIC -> WorkoutsCartItem(
                id = workout.workoutId,
                name = workout.workoutName,
                imageURL = workoutsListItem?.imageUrl,
                distance = (distance_hour_picker_current_pick.text.toString() + "." + distance_minute_picker_current_pick.text.toString()).toDoubleOrNull(),
                duration = getCurrentChosenDuration(),
                effort = null,
                sets = null,
                type = workoutsListItem?.type,
                videoURL = workoutsListItem?.videoURL
            )

            WorkoutType.WORKOUT_ANAEROBIC -> {
                // Reads the snapped seekbar stop back as the effort string; any progress other
                // than 0 or 50 counts as vigorous.
                val effortValue = when (effort_quantity_picker_effort_seekbar.progress) {
                    0 -> "light"
                    50 -> "moderate"
                    else -> "vigorous"
                }
                WorkoutsCartItem(
                    id = workout.workoutId,
                    name = workout.workoutName,
                    imageURL = workoutsListItem?.imageUrl,
                    distance = null,
                    duration = getCurrentChosenDuration(),
                    effort = effortValue,
                    sets = null,
                    type = workoutsListItem?.type,
                    videoURL = workoutsListItem?.videoURL
                )
            }

            WorkoutType.WORKOUT_WEIGHT_TRAINING -> WorkoutsCartItem(
                id = workout.workoutId,
                name = workout.workoutName,
                imageURL = workoutsListItem?.imageUrl,
                distance = null,
                duration = null,
                effort = null,
                sets = workout.sets,
                type = workoutsListItem?.type,
                videoURL = workoutsListItem?.videoURL
            )
            WorkoutType.WORKOUT_BODY_WEIGHT -> WorkoutsCartItem(
                id = workout.workoutId,
                name = workout.workoutName,
                imageURL = workoutsListItem?.imageUrl,
                distance = null,
                duration = null,
                effort = null,
                sets = workout.sets,
                type = workoutsListItem?.type,
                videoURL = workoutsListItem?.videoURL
            )

            WorkoutType.WORKOUT_ISOMETRIC -> WorkoutsCartItem(
                id = workout.workoutId,
                name = workout.workoutName,
                imageURL = workoutsListItem?.imageUrl,
                distance = null,
                duration = null,
                effort = null,
                sets = workout.sets,
                type = workoutsListItem?.type,
                videoURL = workoutsListItem?.videoURL
            )

        }
    }

    /**
     * Intent keys shared with callers. The item goes in under WORKOUT_CART_MODEL, and the result
     * comes back under WORKOUT_CART_ITEM_MODEL along with the position; RESULT_CODE is the request
     * code used when launching.
     */
    companion object {
        const val WORKOUT_CART_MODEL = "WORKOUT_CART_MODEL"
        const val WORKOUT_DATE = "WORKOUT_DATE"
        private const val LOCATION_TRACKING = "LOCATION_TRACKING"
        const val WORKOUT_CART_ITEM_MODEL = "WORKOUT_CART_ITEM_MODEL"
        const val WORKOUT_CART_ITEM_MODEL_POSITION = "WORKOUT_CART_ITEM_MODEL_POSITION"
        const val RESULT_CODE = 1050

        /**
         * clickedView must be a TransformationLayout, because it is cast for the shared-element
         * start. A null position is meant to read back as the -1 default, leaving the screen in
         * new-item mode.
         */
        fun launchWorkoutDetails(
            activity: Activity, workoutsListItem: WorkoutsListItem, clickedView: View,
            dateChosen: Long?, location: String?, position: Int? = null,
            catalogType: String? = null
        ) {
            LoggingTracker.trackLogViewDetailsPageClicked(
                activity,
                MealType.MEAL_TYPE_WORKOUT.type
            )
            val workoutDetailsIntent = Intent(activity, WorkoutDetailsActivity::class.java).apply {
                putExtra(WORKOUT_CART_MODEL, workoutsListItem)
                putExtra(WORKOUT_DATE, dateChosen)
                putExtra(LOCATION_TRACKING, location)
                putExtra(WORKOUT_CART_ITEM_MODEL_POSITION, position)
                putExtra("catalog_type", catalogType)
            }

            TransformationCompat.startActivityForResult(
                clickedView as TransformationLayout,
                workoutDetailsIntent, RESULT_CODE
            )
        }
    }

    /**
     * Guardrail
     */
    override fun onGuardrailDismissed() {
        // Closes the details screen when the overlay is dismissed without an active free trial;
        // with a trial active the user stays on the screen.
        if (!Utils.isGuardrailFreeTrialActive(this)) {
            finish()
        }
    }

}
