/*
 * Edits the user's profile in a full-height bottom sheet and saves it through the activity-scoped
 * UserProfileViewModel it shares with the host activity. When userProfileResponse delivers a
 * profile, it is kept in userProfile and init binds every input to it. The input listeners then
 * change that same object in place, and validation writes height and weight back in metric units.
 * Submit turns it into a UserProfile via getUpdatedUserProfile and calls saveUserProfile; a posted
 * result refreshes the access token and then dismisses the sheet. A picked photo is previewed at
 * once, converted on a worker pool and uploaded through OnboardingViewModel, whose URL becomes the
 * profile's imageUrl.
 */
package com.caltabex.hint.user.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatToggleButton
import androidx.core.net.toFile
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.common.ui.CircleImageView
import com.caltabex.hint.login.server.AccessTokenManager
import com.caltabex.hint.user.server.model.UserProfile
import com.caltabex.hint.user.ui.healthconditions.IUserHealthConditionsCallback
import com.caltabex.hint.user.ui.healthconditions.UserHealthConditionsBottomSheetFragment
import com.caltabex.hint.user.ui.interests.IUserInterestsCallback
import com.caltabex.hint.user.ui.interests.UserInterestsBottomSheetFragment
import com.caltabex.hint.user.ui.model.UserProfileInfo
import com.caltabex.hint.user.ui.model.UserProfileViewModel
import com.caltabex.hint.user.ui.onboarding.viewmodel.OnboardingViewModel
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.datepicker.MaterialDatePicker

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Height bounds apply to the typed number in whichever unit is shown; weight bounds are in kilos,
 * and typed pounds are converted before the check.
 */
private const val MAX_HEIGHT = 200F
private const val MIN_INPUT = 50F
private const val MAX_WEIGHT = 170F
private const val MIN_WEIGHT = 25F
/**
 * Defaults are shown when a stored height or weight is missing or not a number, one pair per unit
 * system.
 */
private const val DEFAULT_WEIGHT_KGS = 50F
private const val DEFAULT_HEIGHT_CMS = 160
private const val DEFAULT_HEIGHT_INCHES = 60F
private const val DEFAULT_WEIGHT_LBS = 120F
/**
 * Widens both weight bounds, so a kilo value passes only above 25.0001 and up to 170.0001; for
 * example, 30 passes and 171 fails.
 */
private const val EPSILON = 0.0001f

class UserProfileEditFragment : BottomSheetDialogFragment(), IUserInterestsCallback, IUserHealthConditionsCallback {
    /**
     * Both parsing the stored dob and formatting a picked one use this pattern, so dob is kept as
     * month-day-year text in the default time zone.
     */
    private val dateFormat = SimpleDateFormat("MM-dd-yyyy", Locale.getDefault())
    private var userProfileViewModel: UserProfileViewModel? = null
    private var onboardingViewModel: OnboardingViewModel? = null
    /**
     * The profile being edited. It is null until userProfileResponse emits, and every write
     * through ?. is dropped until then. init receives this same object, so writes to its profile
     * parameter land here too.
     */
    private var userProfile: UserProfileInfo? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(com.caltabex.hint.R.layout.fragment_user_profile, container, false)
        // Pan mode is set on both the dialog window and the host activity window, so the focused
        // field is moved into view above the keyboard.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        return view
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the host activity, so it outlives this sheet.
        onboardingViewModel = activity?.run {
            ViewModelProvider(this).get(OnboardingViewModel::class.java)
        }
        // This is the same instance the activity uses. A profile it already loaded is replayed to
        // the observer below once the view starts, so init runs straight away.
        userProfileViewModel =
            ViewModelProvider(this.requireActivity()).get(UserProfileViewModel::class.java)
        // A non-null load error closes the sheet after a long toast.
        userProfileViewModel?.userProfileErrorResponse?.observe(viewLifecycleOwner) { errro ->
            errro?.let {
                Toast.makeText(
                    context,
                    com.caltabex.hint.R.string.generic_error,
                    Toast.LENGTH_LONG,
                ).show()
                dismiss()
            }
        }
        // Each emission replaces userProfile and re-runs init, which rebinds every field, so
        // unsaved edits are reset to the new values. The loading spinner gives way to the submit
        // button, and a photo picked earlier is set on the avatar again.
        userProfileViewModel?.userProfileResponse?.observe(viewLifecycleOwner) { profile ->
            profile?.run {
                requireView().findViewById<ProgressBar>(com.caltabex.hint.R.id.user_profile_loading)
                    .visibility = View.GONE
                requireView().findViewById<AppCompatButton>(com.caltabex.hint.R.id.user_profile_submit)
                    .visibility = View.VISIBLE
                userProfile = this
                init(this)
                userProfileViewModel?.imageUri?.run {
                    requireView().findViewById<CircleImageView>(com.caltabex.hint.R.id.user_profile_user_info_image)
                        .setImageURI(userProfileViewModel?.imageUri)
                }
            }
        }
        // On a failed save, clearPostResponse is called before dismissing, as it is after a
        // successful one.
        userProfileViewModel?.postUserProfileErrorResponse?.observe(viewLifecycleOwner) { errro ->
            errro?.let {
                Toast.makeText(
                    context,
                    com.caltabex.hint.R.string.generic_error,
                    Toast.LENGTH_LONG,
                ).show()
                userProfileViewModel?.clearPostResponse()
                dismiss()
            }
        }
        // A successful save triggers an access token refresh, and the sheet closes once
        // accessTokenLiveData holds a non-empty value. The observer is bound to the fragment, not
        // its view. Because LiveData delivers a value it already holds, a non-empty token present
        // at that moment closes the sheet at once.
        userProfileViewModel?.postUserProfileResponse?.observe(viewLifecycleOwner) { profile ->
            profile?.run {
                AccessTokenManager.getNewAccessToken()
                AccessTokenManager.accessTokenLiveData?.observe(
                    this@UserProfileEditFragment,
                    { value ->
                        if (value.isNullOrEmpty().not()) {
                            userProfileViewModel?.clearPostResponse()
                            dismiss()
                        }
                    },
                )
            }
        }
        // A failed upload shows the error text, brings back the submit button hidden when the
        // photo was picked, and puts the server image back on the avatar.
        onboardingViewModel?.userProfileImageUploadErrorLiveData?.observe(viewLifecycleOwner) { error ->
            error?.run {
                Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show()
                requireView().findViewById<AppCompatButton>(com.caltabex.hint.R.id.user_profile_submit)
                    .visibility = View.VISIBLE
                Glide.with(this@UserProfileEditFragment)
                    .load(userProfile?.imageUrl)
                    .into(requireView().findViewById<CircleImageView>(com.caltabex.hint.R.id.user_profile_user_info_image))
            }
        }
        // The uploaded URL is written to OnboardingViewModel's profile and to userProfile; the
        // latter is what getUpdatedUserProfile sends on the next save.
        onboardingViewModel?.userProfileImageUploadResponseLiveData?.observe(viewLifecycleOwner) { url ->
            url?.run {
                onboardingViewModel?.userProfile?.let {
                    it.profilePicture = url
                }
                userProfile?.imageUrl = url
                requireView().findViewById<AppCompatButton>(com.caltabex.hint.R.id.user_profile_submit)
                    .visibility = View.VISIBLE
            }
        }
    }

    /**
     * Handles the result of the ImagePicker started in init. The request code is not checked, so
     * any successful result is treated as a picked image.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            val fileUri: Uri? = data?.data
            // The preview and the shared imageUri are set before the upload, so the activity and a
            // re-run of init show the picked photo while the upload is still running.
            requireView().findViewById<CircleImageView>(com.caltabex.hint.R.id.user_profile_user_info_image).setImageURI(fileUri)
            userProfileViewModel?.imageUri = fileUri
            // A new five-thread pool per picked image keeps the multipart conversion off the main
            // thread; the shutdown below still lets the submitted task run to completion.
            val bq = ArrayBlockingQueue<Runnable>(100, true)
            val executorPool: ExecutorService = ThreadPoolExecutor(5, 5, 5000, TimeUnit.MILLISECONDS, bq)
            // Submit stays hidden until the upload succeeds or fails, so a save cannot go out with
            // the old image URL while the upload runs.
            requireView().findViewById<AppCompatButton>(com.caltabex.hint.R.id.user_profile_submit)
                .visibility = View.GONE
            // toFile accepts only file-scheme URIs and throws otherwise; checkNotNull throws when
            // the result carried no URI.
            val file: File = checkNotNull(fileUri?.toFile())
            executorPool.submit {
                val body = onboardingViewModel?.convertBitmapToMultipart(file)
                body?.run {
                    // The upload is started back on the main thread; if the fragment has lost its
                    // activity by then, nothing is sent.
                    activity?.runOnUiThread {
                        runIfAuthenticated {
                            onboardingViewModel?.uploadUserProfileImage(body, it)
                        }
                    }
                }
            }
            executorPool.shutdown()
        }
    }

    private fun init(profile: UserProfileInfo) {
        // userProfile must already be set, because the pickers read their starting values from it
        // through getCurrentWeight and getCurrentHeight.
        initWeightPicker()
        initHeightPicker()
        Glide.with(this)
            .load(profile.imageUrl)
            .into(requireView().findViewById<CircleImageView>(com.caltabex.hint.R.id.user_profile_user_info_image))
        requireView().findViewById<FrameLayout>(com.caltabex.hint.R.id.user_profile_user_info_image_container)
            .setOnClickListener {
                // Forces a crop and caps the result with compress(1024) and maxResultSize(1080,
                // 1080); the picked image comes back through onActivityResult.
                ImagePicker.with(this)
                    .galleryMimeTypes( // no more specific mime types than jpeg and png
                        arrayOf(
                            "image/png",
                            "image/jpg",
                            "image/jpeg",
                        ),
                    )
                    .crop()
                    .compress(1024)
                    .maxResultSize(1080, 1080)
                    .start()
            }
        requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_info_full_name)
            .setText(profile.fullName)
        // A missing or unparsable dob shows today's date.
        requireView().findViewById<TextView>(com.caltabex.hint.R.id.user_profile_birth_date_value)
            .text = Utils.getBirthDateString(getCurrentBirthDate())
        // Only male, in any letter case, checks the male button; every other value, including an
        // empty one, selects female.
        if (profile.gender.lowercase(Locale.US) == "male") {
            requireView().findViewById<AppCompatRadioButton>(com.caltabex.hint.R.id.user_profile_gender_male).isChecked =
                true
            requireView().findViewById<AppCompatRadioButton>(com.caltabex.hint.R.id.user_profile_gender_female).isChecked =
                false
        } else {
            requireView().findViewById<AppCompatRadioButton>(com.caltabex.hint.R.id.user_profile_gender_female).isChecked =
                true
            requireView().findViewById<AppCompatRadioButton>(com.caltabex.hint.R.id.user_profile_gender_male).isChecked =
                false
        }
        // The two buttons are kept exclusive by hand. Checking one unchecks the other and writes
        // the lower-case gender onto profile, which is userProfile.
        requireView().findViewById<AppCompatRadioButton>(com.caltabex.hint.R.id.user_profile_gender_male)
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    profile.gender = "male"
                    requireView().findViewById<AppCompatRadioButton>(com.caltabex.hint.R.id.user_profile_gender_female).isChecked =
                        false
                }
            }
        requireView().findViewById<AppCompatRadioButton>(com.caltabex.hint.R.id.user_profile_gender_female)
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    profile.gender = "female"
                    requireView().findViewById<AppCompatRadioButton>(com.caltabex.hint.R.id.user_profile_gender_male).isChecked =
                        false
                }
            }

        // The labels come from string resources in this order, and the index mapping below and in
        // onItemSelected depends on it.
        val activityLevelAdapter =
            ArrayAdapter(
                this.requireContext(),
                android.R.layout.simple_spinner_item,
                arrayListOf(
                    getString(com.caltabex.hint.R.string.lbl_sedentary),
                    getString(com.caltabex.hint.R.string.lbl_moderate),
                    getString(com.caltabex.hint.R.string.lbl_high),
                ),
            )
        // Index order must match the adapter: sedentary is 0, moderate is 1, and anything else,
        // such as high or medium, is 2.
        val selectedActivityLevel =
            when (profile.activityLevel.lowercase(Locale.US)) {
                "sedentary" -> 0
                "moderate" -> 1
                else -> 2
            }
        activityLevelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<AppCompatSpinner>(com.caltabex.hint.R.id.user_profile_activity_level_picker).adapter =
            activityLevelAdapter
        requireView().findViewById<AppCompatSpinner>(com.caltabex.hint.R.id.user_profile_activity_level_picker).setSelection(selectedActivityLevel)
        // Stores the localized label for the chosen index rather than a fixed key;
        // getUpdatedUserProfile lower-cases it before sending. A Spinner also reports its initial
        // selection after layout, so this runs once right after binding and overwrites the loaded
        // value with the label.
        requireView().findViewById<AppCompatSpinner>(com.caltabex.hint.R.id.user_profile_activity_level_picker).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    p0: AdapterView<*>?,
                    p1: View?,
                    p2: Int,
                    p3: Long,
                ) {
                    val selectedActivityLevel =
                        when (p2) {
                            0 -> getString(com.caltabex.hint.R.string.lbl_sedentary)
                            1 -> getString(com.caltabex.hint.R.string.lbl_moderate)
                            else -> getString(com.caltabex.hint.R.string.lbl_high)
                        }
                    profile.activityLevel = selectedActivityLevel
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {}
            }
        val mealPreferenceAdapter =
            ArrayAdapter(
                this.requireContext(),
                android.R.layout.simple_spinner_item,
                arrayListOf(
                    getString(com.caltabex.hint.R.string.non_vegetarian),
                    getString(com.caltabex.hint.R.string.vegetarian),
                    getString(com.caltabex.hint.R.string.ovo_vegetarian),
                ),
            )
        // Index order matches the adapter: nonVegetarian is 0 and vegetarian is 1; a null or any
        // other preference selects 2, ovo-vegetarian.
        val selectedMealPreference =
            when (profile.dietPreference) {
                "nonVegetarian" -> 0
                "vegetarian" -> 1
                else -> 2
            }
        mealPreferenceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<AppCompatSpinner>(com.caltabex.hint.R.id.user_profile_meal_preference_picker).adapter =
            mealPreferenceAdapter
        requireView().findViewById<AppCompatSpinner>(com.caltabex.hint.R.id.user_profile_meal_preference_picker).setSelection(selectedMealPreference)
        requireView().findViewById<AppCompatSpinner>(com.caltabex.hint.R.id.user_profile_meal_preference_picker).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    p0: AdapterView<*>?,
                    p1: View?,
                    p2: Int,
                    p3: Long,
                ) {
                    // Unlike activity level, fixed keys are stored here, so they match the keys
                    // read when the sheet is bound.
                    val selectedMealPref =
                        when (p2) {
                            0 -> "nonVegetarian"
                            2 -> "ovoVegetarian"
                            else -> "vegetarian"
                        }
                    profile.dietPreference = selectedMealPref
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {}
            }
        // Shows localized names of the stored keys; a null list leaves the field empty. Tapping
        // opens the selector with the current keys and this fragment as its callback.
        requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_profile_interests_value)
            .setText(profile.interests?.map { Utils.getStringFromResource(requireContext(), it) }?.joinToString(", "))
        requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_profile_interests_value)
            .setOnClickListener {
                val fragment =
                    UserInterestsBottomSheetFragment.launch(
                        profile.interests ?: arrayListOf(),
                        this@UserProfileEditFragment,
                    )
                fragment.show(childFragmentManager, fragment.tag)
            }
        requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_profile_health_conditions_value)
            .setText(profile.healthConditions?.map { Utils.getStringFromResource(requireContext(), it) }?.joinToString(", "))
        requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_profile_health_conditions_value)
            .setOnClickListener {
                // The current gender is passed because profile.gender follows the radio buttons;
                // it is lowercased to match the health-condition keys, as UserProfileInfo capitalises it.
                val fragment =
                    UserHealthConditionsBottomSheetFragment.launch(
                        (profile.healthConditions ?: arrayListOf()),
                        profile.gender.lowercase(Locale.US),
                        this@UserProfileEditFragment,
                    )
                fragment.show(childFragmentManager, fragment.tag)
            }
        // The picker opens on the current birth date, and a confirmed choice updates both the
        // label and userProfile.dob.
        requireView().findViewById<TextView>(com.caltabex.hint.R.id.user_profile_birth_date_value)
            .setOnClickListener {
                val builder = MaterialDatePicker.Builder.datePicker()
                builder
                    .setTitleText(getString(com.caltabex.hint.R.string.pick_dob_lbl))
                    .setSelection(getCurrentBirthDate())
                val picker = builder.build()
                picker.addOnPositiveButtonClickListener {
                    it?.run {
                        // The picker hands back UTC midnight of the chosen day. Subtracting the
                        // local offset gives local midnight instead. For example, at UTC+2 with no
                        // DST, 00:00 UTC minus 2 h is 22:00 UTC the day before, which is 00:00
                        // local. The offset is the zone's offset on the picked date, including DST
                        // only when it applies then.
                        val offsetFromUTC: Long = TimeZone.getDefault().getOffset(this).toLong()
                        // new date is UTC, so subtracting GMT offset from it
                        val timeInMillis: Long = this - offsetFromUTC
                        val newDate = Date(timeInMillis)
                        requireView().findViewById<TextView>(com.caltabex.hint.R.id.user_profile_birth_date_value)
                            .text = Utils.getBirthDateString(timeInMillis)
                        // Formatting local midnight in the default zone yields the picked calendar
                        // day in MM-dd-yyyy.
                        userProfile?.dob = dateFormat.format(newDate)
                    }
                }
                picker.show(childFragmentManager, picker.toString())
            }
        // Closing sends nothing to the server.
        requireView().findViewById<ImageView>(com.caltabex.hint.R.id.user_profile_close)
            .setOnClickListener {
                dismiss()
            }
        // The button is hidden and the spinner shown until a save observer above dismisses the
        // sheet. getUpdatedUserProfile runs inside the authenticated block, so its validation
        // toasts appear only when that block runs.
        requireView().findViewById<AppCompatButton>(com.caltabex.hint.R.id.user_profile_submit)
            .setOnClickListener {
                requireView().findViewById<AppCompatButton>(com.caltabex.hint.R.id.user_profile_submit)
                    .visibility = View.GONE
                requireView().findViewById<ProgressBar>(com.caltabex.hint.R.id.user_profile_loading)
                    .visibility = View.VISIBLE
                runIfAuthenticated { accessToken ->
                    this@UserProfileEditFragment.run {
                        userProfileViewModel?.saveUserProfile(accessToken, getUpdatedUserProfile(), requireContext())
                    }
                }
            }
        // Elvis binds tighter than ==, so this reads (unitSystem ?: metric) == imperial: only the
        // exact value imperial picks inch and pound labels, and a null or other value picks
        // metric. On the first bind, the checked states are set before the listeners below exist,
        // so they trigger no conversion.
        if (userProfile?.unitSystem ?: "metric" == "imperial") {
            requireView().findViewById<TextView>(com.caltabex.hint.R.id.user_profile_height_lbl).text =
                getString(com.caltabex.hint.R.string.lbl_height) + " " + "(inch)"

            requireView().findViewById<TextView>(com.caltabex.hint.R.id.user_profile_weight_lbl).text =
                getString(com.caltabex.hint.R.string.lbl_weight) + " " + "(lb)"

            requireView().findViewById<AppCompatToggleButton>(com.caltabex.hint.R.id.user_info_units_imperial).isChecked =
                true
            requireView().findViewById<AppCompatToggleButton>(com.caltabex.hint.R.id.user_info_units_metric).isChecked =
                false
        } else {
            requireView().findViewById<TextView>(com.caltabex.hint.R.id.user_profile_height_lbl).text =
                getString(com.caltabex.hint.R.string.lbl_height) + " " + "(cm)"

            requireView().findViewById<TextView>(com.caltabex.hint.R.id.user_profile_weight_lbl).text =
                getString(com.caltabex.hint.R.string.lbl_weight) + " " + "(kg)"

            requireView().findViewById<AppCompatToggleButton>(com.caltabex.hint.R.id.user_info_units_metric).isChecked =
                true
            requireView().findViewById<AppCompatToggleButton>(com.caltabex.hint.R.id.user_info_units_imperial).isChecked =
                false
        }
        // Switching units refills both fields from the values stored in userProfile, converted for
        // display; numbers typed but not yet validated are replaced, not converted.
        requireView().findViewById<AppCompatToggleButton>(com.caltabex.hint.R.id.user_info_units_imperial)
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    userProfile?.unitSystem = "imperial"
                    requireView().findViewById<TextView>(com.caltabex.hint.R.id.user_profile_height_lbl).text =
                        getString(com.caltabex.hint.R.string.lbl_height) + " " + "(inch)"

                    requireView().findViewById<TextView>(com.caltabex.hint.R.id.user_profile_weight_lbl).text =
                        getString(com.caltabex.hint.R.string.lbl_weight) + " " + "(lb)"

                    requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_profile_weight_value)
                        .setText(getCurrentWeight())
                    requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_profile_height_value)
                        .setText(getCurrentHeight())
                    requireView().findViewById<AppCompatToggleButton>(com.caltabex.hint.R.id.user_info_units_imperial)
                        .setTextColor(
                            resources.getColor(
                                com.caltabex.hint.R.color.colorPrimary,
                                null,
                            ),
                        )
                    requireView().findViewById<AppCompatToggleButton>(com.caltabex.hint.R.id.user_info_units_metric)
                        .isChecked = false
                    requireView().findViewById<AppCompatToggleButton>(com.caltabex.hint.R.id.user_info_units_metric)
                        .setTextColor(
                            resources.getColor(
                                com.caltabex.hint.R.color.text_color_3,
                                null,
                            ),
                        )
                }
            }
        // This mirrors the imperial listener; unchecking the other button fires its listener with
        // false, which does nothing.
        requireView().findViewById<AppCompatToggleButton>(com.caltabex.hint.R.id.user_info_units_metric)
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    userProfile?.unitSystem = "metric"
                    requireView().findViewById<TextView>(com.caltabex.hint.R.id.user_profile_height_lbl).text =
                        getString(com.caltabex.hint.R.string.lbl_height) + " " + "(cm)"

                    requireView().findViewById<TextView>(com.caltabex.hint.R.id.user_profile_weight_lbl).text =
                        getString(com.caltabex.hint.R.string.lbl_weight) + " " + "(kg)"

                    requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_profile_weight_value)
                        .setText(getCurrentWeight())
                    requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_profile_height_value)
                        .setText(getCurrentHeight())
                    requireView().findViewById<AppCompatToggleButton>(com.caltabex.hint.R.id.user_info_units_imperial)
                        .setTextColor(
                            resources.getColor(
                                com.caltabex.hint.R.color.text_color_3,
                                null,
                            ),
                        )
                    requireView().findViewById<AppCompatToggleButton>(com.caltabex.hint.R.id.user_info_units_imperial)
                        .isChecked = false
                    requireView().findViewById<AppCompatToggleButton>(com.caltabex.hint.R.id.user_info_units_metric)
                        .setTextColor(
                            resources.getColor(
                                com.caltabex.hint.R.color.colorPrimary,
                                null,
                            ),
                        )
                }
            }
    }

    /**
     * Gender is read again from the male button rather than taken from profile. Height and weight
     * are validated first, since that is what writes them into userProfile in metric units;
     * out-of-range input is replaced by the maximum and a toast is shown. They are then sent
     * unconverted, with the listed fallbacks when userProfile is null.
     */
    private fun getUpdatedUserProfile(): UserProfile {
        userProfile?.run {
            gender = if (requireView().findViewById<AppCompatRadioButton>(com.caltabex.hint.R.id.user_profile_gender_male).isChecked) "male" else "female"
        }

        validateHeightAndUpdate()
        validateWeightAndUpdate()
        return UserProfile.from(
            requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_info_full_name).text.toString(),
            userProfile?.unitSystem ?: "metric",
            userProfile?.activityLevel?.lowercase(Locale.US) ?: "medium",
            userProfile?.gender,
            getCurrentHeight(false).toFloat(),
            getCurrentWeight(false).toFloat(),
            userProfile?.dob,
            imageUrl = userProfile?.imageUrl,
            dietPreference = userProfile?.dietPreference,
            interests = userProfile?.interests,
            healthConditions = userProfile?.healthConditions,
        )
    }

    /**
     * Parses dob with dateFormat into local-midnight milliseconds. A null profile, null dob, null
     * parse result or parse exception all fall back to the current time.
     */
    private fun getCurrentBirthDate(): Long {
        userProfile?.run {
            dob?.run {
                try {
                    return dateFormat.parse(this)?.time ?: System.currentTimeMillis()
                } catch (ex: Exception) {
                    Log.w("Exception", ex.localizedMessage ?: "Exception")
                    return System.currentTimeMillis()
                }
            }
        }
        return System.currentTimeMillis()
    }

    private fun initWeightPicker() {
        // Seeds the field with the display value, already formatted to one decimal.
        requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_profile_weight_value).setText(getCurrentWeight().toString())
        // Done, Next, Send or an unspecified action validates the weight. Returning false leaves
        // the event unconsumed, so the keyboard's default handling still runs.
        requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_profile_weight_value).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_DONE
            ) {
                validateWeightAndUpdate()
            }
            false
        }
    }

    private fun validateWeightAndUpdate() {
        var value =
            requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_profile_weight_value).text.toString().toFloatOrNull()
                ?: 0F
        // The bounds are kilo limits, so in imperial mode the typed pounds are converted before
        // the check. Empty or non-numeric input becomes 0 and fails the check.
        val kilos = if ("metric" == userProfile?.unitSystem) value else Utils.convertPoundsToKilos(value)
        // In metric, a typed 20 or 180 fails and 60 passes.
        if (kilos < MIN_WEIGHT + EPSILON || kilos > MAX_WEIGHT + EPSILON) {
            Toast.makeText(requireContext(), com.caltabex.hint.R.string.invalid_value_for_weight, Toast.LENGTH_SHORT).show()
            // Out-of-range input is replaced by 170 in the displayed unit: in metric it is stored
            // as 170.0 kg, and in imperial as 170 lb converted to kilos.
            value = MAX_WEIGHT
            requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_profile_weight_value).setText("170.0")
            requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_profile_weight_value).requestFocus()
        }
        userProfile?.run {
            // Both branches store kilos with one decimal and Locale.US, so the dot separator
            // parses back with toFloatOrNull.
            weight = (
                if ("metric" == unitSystem) {
                    "%.1f".format(Locale.US, value)
                } else {
                    // if imperial, we need to convert pounds to kilos for storage
                    "%.1f".format(Locale.US, Utils.convertPoundsToKilos(value))
                }
            )
        }
    }

    /**
     * With forDisplay, the result is in the user's unit system: a missing metric weight shows
     * 50.0, a missing imperial weight shows 120.0, and a null unitSystem shows 0.0.
     * Without forDisplay, the stored kilo value is returned unconverted, falling back to 120.
     */
    private fun getCurrentWeight(forDisplay: Boolean = true): String {
        val result =
            if (forDisplay) {
                userProfile?.unitSystem?.run {
                    if (this == "metric") {
                        userProfile?.weight?.toFloatOrNull() ?: DEFAULT_WEIGHT_KGS
                    } else {
                        userProfile?.weight?.toFloatOrNull()?.let { Utils.convertKilosToPounds(it) } ?: DEFAULT_WEIGHT_LBS
                    }
                } ?: 0F
            } else {
                userProfile?.weight?.toFloatOrNull() ?: 120F
            }
        // Locale.US keeps a dot as separator, so getUpdatedUserProfile can parse the result with
        // toFloat.
        return "%.1f".format(Locale.US, result)
    }

    /**
     * Same shape as getCurrentWeight. A missing metric height shows 160.0, a missing imperial
     * height shows 60.0, and a null unitSystem shows 0.0. Without forDisplay, the
     * stored centimetre value is returned, falling back to 160.
     */
    private fun getCurrentHeight(forDisplay: Boolean = true): String {
        val result =
            if (forDisplay) {
                userProfile?.unitSystem?.run {
                    if (this == "metric") {
                        userProfile?.height?.toFloatOrNull() ?: DEFAULT_HEIGHT_CMS.toFloat()
                    } else {
                        userProfile?.height?.toFloatOrNull()?.let { Utils.convertCmsToInches(it) } ?: DEFAULT_HEIGHT_INCHES
                    }
                } ?: 0F
            } else {
                userProfile?.height?.toFloatOrNull() ?: DEFAULT_HEIGHT_CMS.toFloat()
            }
        return "%.1f".format(Locale.US, result)
    }

    private fun initHeightPicker() {
        requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_profile_height_value).setText(getCurrentHeight().toString())
        val textView = requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_profile_height_value)
        // Uses the same trigger rule as the weight field.
        requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_profile_height_value).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_DONE
            ) {
                validateHeightAndUpdate()
            }
            false
        }
    }

    private fun validateHeightAndUpdate() {
        var value = requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_profile_height_value).text.toString().toFloatOrNull() ?: 0F
        // Unlike weight, the typed number is checked as is in either unit, against 50 to 200
        // whether it means cm or inches; in imperial, 49 inches fails while 80 passes.
        if (value < MIN_INPUT || value > MAX_HEIGHT) {
            Toast.makeText(requireContext(), com.caltabex.hint.R.string.invalid_value_for_height, Toast.LENGTH_SHORT).show()
            // Out-of-range input becomes 200 in the displayed unit; in imperial that is 200
            // inches, converted to centimetres for storage.
            value = MAX_HEIGHT
            requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_profile_height_value).setText("200.0")
            requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_profile_height_value).requestFocus()
        }
        userProfile?.run {
            height = (
                if ("metric" == unitSystem) {
                    "%.1f".format(Locale.US, value)
                } else {
                    // if imperial we need to convert inches to cms for storage
                    "%.1f".format(Locale.US, Utils.convertInchesToCms(value))
                }
            )
        }
    }

    /**
     * Opens the sheet fully expanded at the full display height and stops it from being hidden or
     * dragged. The cast requires the fragment's context to be an Activity.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val bottomSheet = dialog.findViewById<View>(com.caltabex.hint.R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior .isHideable = false
                behavior.isDraggable = false
                val layoutParams = bottomSheet.layoutParams
                val displayMetrics = DisplayMetrics()
                (requireContext() as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
                layoutParams.height = displayMetrics.heightPixels
                bottomSheet.layoutParams = layoutParams
            }
        }
    }

    /**
     * Stores the chosen keys on userProfile, dropped while it is null, and shows their localized
     * names; the keys go out with the next save.
     */
    override fun onInterestsSelected(selectedInterests: List<String>) {
        userProfile?.interests = selectedInterests
        requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_profile_interests_value)
            .setText(selectedInterests.map { Utils.getStringFromResource(requireContext(), it) }.joinToString(", "))
    }

    /**
     * Same as onInterestsSelected, for health conditions.
     */
    override fun onHealthConditionsSelected(selectedHealthConditions: List<String>) {
        userProfile?.healthConditions = selectedHealthConditions
        requireView().findViewById<EditText>(com.caltabex.hint.R.id.user_profile_health_conditions_value)
            .setText(selectedHealthConditions.map { Utils.getStringFromResource(requireContext(), it) }.joinToString(", "))
    }
}
