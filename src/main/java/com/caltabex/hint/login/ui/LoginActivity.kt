/*
 * Drives the login screen: the user signs in with a one-time code sent to an email address or
 * phone number, or through a web sign-in dialog for Google or Facebook. Button clicks and text
 * watchers update the view state and call LoginViewModel; the activity reacts to its LiveData
 * results. An OTP response opens LoginOTPFragment, and a response that carries a user token leads
 * to updateUiWithUser. That method fetches the user profile and then opens either HomeActivity or
 * OnboardingActivity and finishes this screen. The visibility of the email field and the phone
 * field is the only record of the current input mode, and most handlers check it to decide which
 * value to use.
 */
package com.caltabex.hint.login.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextSwitcher
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.lifecycle.ViewModelProvider

import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager
import com.caltabex.hint.user.server.UserProfileApiManager
import com.caltabex.hint.user.server.model.UserProfile
import com.caltabex.hint.user.ui.UserViewModel
import com.caltabex.hint.user.ui.onboarding.OnboardingActivity

import java.text.SimpleDateFormat
import java.util.Locale

class LoginActivity : AppCompatActivity() {
    /**
     * The phone field must hold exactly this many characters before the submit button is enabled;
     * the country code comes from the spinner and is not counted.
     */
    private val MIN_PHONE_NUMBER_LENGTH = 10
    private lateinit var loginViewModel: LoginViewModel
    private lateinit var userViewModel: UserViewModel
    /**
     * Holds the OTP dialog while it is showing and is null otherwise. The response observer checks
     * it so that only one dialog opens at a time.
     */
    private var verifyOTPFragment: LoginOTPFragment? = null
    /**
     * Formats a date as two-digit month, two-digit day and four-digit year, in the device's
     * default locale. It stamps today's date into the default profile built in updateUiWithUser.
     */
    val dateFormat = SimpleDateFormat("MM-dd-yyyy", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // The remote config flag only hides or shows the Facebook option; the click listener is
        // still attached further down.
        val fbLoginEnabledFlag =
            FirebaseRemoteConfigManager.getFBLoginEnabledFlag()
        val fbTextView =
            findViewById<TextView>(R.id.login_using_facebook)
        fbTextView.visibility =
            if (fbLoginEnabledFlag) View.VISIBLE else View.GONE
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        loginViewModel = ViewModelProvider(this)[LoginViewModel::class.java]
        userViewModel = ViewModelProvider(this)[UserViewModel::class.java]

        // Receives the temporary login token after an OTP request. An empty or null token leaves
        // the loading state as it is, so only the error observer resets it in that case.
        loginViewModel.loginWithOTPInitialResponse.observe(
            this
        ) { tempLoginToken ->if (verifyOTPFragment != null) {
            // OTP Fragment is already active and is waiting for the input otp text. No need to
            // open LoginOTPFragment again.
            return@observe
        }
            // Only the visible entry field's value is passed to the dialog, so in email mode the
            // phone is null, and the reverse in phone mode.
            if (!tempLoginToken.isNullOrEmpty()) {
                verifyOTPFragment?.dismiss()
                verifyOTPFragment = LoginOTPFragment.newInstance(
                    if (findViewById<EditText>(
                            R.id
                                .login_email_entry_field
                        )
                            .visibility == View.VISIBLE
                    ) getEmail() else null,
                    if (findViewById<EditText>(
                            R.id
                                .login_number_entry_field
                        )
                            .visibility == View.VISIBLE
                    ) getPhoneNumber() else null, tempLoginToken
                )
                // Loading stops and the submit button is enabled again here, because the click
                // handler disabled it when the request started.
                findViewById<ProgressBar>(R.id.login_loading).visibility = View.GONE
                findViewById<TextView>(R.id.login_get_in).isEnabled = true
                verifyOTPFragment?.show(supportFragmentManager, null)
                // Clearing the reference on dismiss lets a later OTP response open a new dialog.
                // Without it, the early return above would block every later attempt.
                verifyOTPFragment?.setOnDismissListener { e: DialogInterface? ->
                    verifyOTPFragment = null
                }
            }
        }

        // When the result carries a token, the profile is loaded. trackUserIdentifier runs for
        // every emitted value, including null.
        loginViewModel.externalSignInInfoLiveData.observe(
            this
        ) { loginInfo: LoginInfo? ->
            Log.d(TAG, "loginInfo: $loginInfo")
            if (loginInfo != null && loginInfo.userToken != null) {
                updateUiWithUser()
            }
            trackUserIdentifier(loginInfo)
        }

        // A verified OTP closes the dialog and clears its reference before moving on to profile
        // loading. A result without a token leaves the dialog open so the user can retry.
        loginViewModel.verifyOTPResponse.observe(
            this
        ) { loginInfo: LoginInfo? ->
            if (loginInfo != null && loginInfo.userToken != null) {
                verifyOTPFragment?.dismiss()
                verifyOTPFragment = null
                findViewById<ProgressBar>(R.id.login_loading).visibility = View.GONE
                updateUiWithUser()
            }
            trackUserIdentifier(loginInfo)
        }

        // Both validation hints start hidden; they appear only after the view model reports an
        // error.
        hideErrorMessages()
        findViewById<TextView>(R.id.login_entry_field_invalid_email_id)
            .visibility = View.GONE
        findViewById<TextView>(R.id.login_entry_field_invalid_phone_number)
            .visibility = View.GONE
        // For a login error: log it, stop loading, recompute the button state, then show only the
        // hint that matches the visible field. For example, in email mode the invalid-email hint
        // appears and the phone hint stays hidden.
        loginViewModel.errorLiveData.observe(
            this
        ) { message: String? ->
            if (message != null) {
                CommonEventsTracker.logCustomErrorEvent(
                    this,
                    this.javaClass.simpleName,
                    message
                )

                findViewById<ProgressBar>(R.id.login_loading).visibility =
                    View.GONE
                showLoginFailed(message)
                hideErrorMessages()
                if (findViewById<EditText>(R.id.login_email_entry_field)
                        .visibility
                    == View.VISIBLE
                ) {
                    findViewById<TextView>(R.id.login_entry_field_invalid_email_id)
                        .visibility = View.VISIBLE
                    findViewById<TextView>(R.id.login_entry_field_invalid_phone_number)
                        .visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.login_entry_field_invalid_email_id)
                        .visibility = View.GONE
                    findViewById<TextView>(R.id.login_entry_field_invalid_phone_number)
                        .visibility = View.VISIBLE
                }
            }
        }

        // Profile errors from the user view model are logged and end the loading state, but no
        // field hint is shown.
        userViewModel.errorLiveData.observe(
            this
        ) { error1: String? ->
            if (error1 != null) {
                CommonEventsTracker.logCustomErrorEvent(
                    this,
                    this.javaClass.simpleName,
                    error1
                )

                findViewById<ProgressBar>(R.id.login_loading).visibility =
                    View.GONE
                showLoginFailed(error1)
            }
        }

        // The phone field is checked again after every edit, so the button follows the length rule
        // while the user types.
        findViewById<EditText>(
            R.id
                .login_number_entry_field
        )
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                override fun afterTextChanged(s: Editable) {
                    validatePhoneNumber()
                }
            })
        // Each edit to the email field checks the whole field again against the email pattern.
        findViewById<EditText>(R.id.login_email_entry_field)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                override fun afterTextChanged(s: Editable) {
                    validateEmail()
                }
            })

        // The button is disabled for the whole request so it cannot be submitted twice. The error
        // and OTP observers enable it again.
        findViewById<TextView>(R.id.login_get_in)
            .setOnClickListener { v: View? ->
                hideErrorMessages()
                val loading = findViewById<ProgressBar>(R.id.login_loading)
                loading.visibility = View.VISIBLE
                findViewById<TextView>(R.id.login_get_in).isEnabled = false
                val email =
                    if (findViewById<EditText>(
                            R.id
                                .login_email_entry_field
                        )
                            .visibility == View.VISIBLE
                    ) getEmail() else null
                val phone =
                    if (findViewById<EditText>(
                            R.id
                                .login_number_entry_field
                        )
                            .visibility == View.VISIBLE
                    ) getPhoneNumber() else null
                // In phone mode the country prefix makes phone non-empty, so this guard in
                // practice stops an empty email in email mode. It undoes the loading state before
                // returning.
                if (email.isNullOrEmpty() && phone.isNullOrEmpty()) {
                    findViewById<ProgressBar>(R.id.login_loading).visibility =
                        View.GONE
                    findViewById<TextView>(R.id.login_get_in).isEnabled =
                        true
                    return@setOnClickListener
                }
                loginViewModel.signInToGetOTP(email, phone)
            }

        // Switches to email mode. validateEmail runs first so the button state matches whatever is
        // already in the email field, not the phone field being hidden.
        findViewById<TextView>(R.id.login_using_email)
            .setOnClickListener { v: View? ->
                hideErrorMessages()
                validateEmail()
                findViewById<AppCompatSpinner>(R.id.login_country_code_picker).visibility =
                    View.GONE
                findViewById<ImageView>(
                    R.id
                        .login_country_code_picker_underline
                )
                    .visibility = View.GONE
                findViewById<TextView>(R.id.login_using_email).visibility = View.GONE
                findViewById<TextView>(R.id.login_using_phone).visibility = View.VISIBLE
                findViewById<EditText>(
                    R.id
                        .login_number_entry_field
                )
                    .visibility = View.GONE
                findViewById<EditText>(R.id.login_email_entry_field).visibility =
                    View.VISIBLE
                findViewById<TextSwitcher>(R.id.login_enter_number)
                    .setText(getString(R.string.enter_email))
                findViewById<EditText>(R.id.login_email_entry_field)
                    .requestFocus()
            }

        // Switches to phone mode, the reverse of the email handler. The country picker and its
        // underline are shown together with the number field.
        findViewById<TextView>(R.id.login_using_phone)
            .setOnClickListener { v: View? ->
                hideErrorMessages()
                validatePhoneNumber()
                findViewById<AppCompatSpinner>(R.id.login_country_code_picker).visibility =
                    View.VISIBLE
                findViewById<ImageView>(
                    R.id
                        .login_country_code_picker_underline
                )
                    .visibility = View.VISIBLE
                findViewById<TextView>(R.id.login_using_phone).visibility = View.GONE
                findViewById<TextView>(R.id.login_using_email).visibility = View.VISIBLE
                findViewById<EditText>(
                    R.id
                        .login_number_entry_field
                )
                    .visibility = View.VISIBLE
                findViewById<EditText>(R.id.login_email_entry_field).visibility =
                    View.GONE
                findViewById<TextSwitcher>(R.id.login_enter_number)
                    .setText(getString(R.string.enter_mobile_number))
                findViewById<EditText>(
                    R.id
                        .login_number_entry_field
                )
                    .requestFocus()
            }

        // Opens the web sign-in dialog; the URL is passed through the fragment's arguments under
        // the "url" key.
        findViewById<TextView>(R.id.login_using_google)
            .setOnClickListener { v: View? ->
                val webView = LoginWebView()
                val bundle = Bundle()
                bundle.putString("url", loginUrlGoogle)
                webView.arguments = bundle
                webView.show(supportFragmentManager, null)
            }

        findViewById<TextView>(R.id.login_using_facebook)
            .setOnClickListener { v: View? ->
                val webView = LoginWebView()
                val bundle = Bundle()
                bundle.putString("url", loginUrlFacebook)
                webView.arguments = bundle
                webView.show(supportFragmentManager, null)
            }

        // The prompt label slides in from the left and out to the right over 500 ms each time
        // setText changes it between the email and phone prompts.
        val inAnimation = AnimationUtils.loadAnimation(
            findViewById<TextSwitcher>(R.id.login_enter_number)
                .context,
            android.R.anim.slide_in_left
        )
        inAnimation.duration = 500
        val outAnimation = AnimationUtils.loadAnimation(
            findViewById<TextSwitcher>(R.id.login_enter_number)
                .context,
            android.R.anim.slide_out_right
        )
        outAnimation.duration = 500
        findViewById<TextSwitcher>(R.id.login_enter_number).inAnimation =
            inAnimation
        findViewById<TextSwitcher>(R.id.login_enter_number).outAnimation =
            outAnimation
        findViewById<TextSwitcher>(R.id.login_enter_number)
            .setText(getString(R.string.enter_mobile_number))
        // The country picker has a single entry, and position 0 is selected, so getPhoneNumber
        // always prefixes that one code.
        val countryAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            arrayListOf(getString(R.string.country_code_india))
        )
        countryAdapter.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item
        )
        findViewById<AppCompatSpinner>(R.id.login_country_code_picker).adapter =
            countryAdapter
        findViewById<AppCompatSpinner>(R.id.login_country_code_picker).setSelection(
            0
        )

        // performClick runs the mode-switch listener defined above, so the starting mode uses the
        // same view setup as a user tap. When phone login is disabled, the phone toggle is hidden
        // after the click, so the user cannot switch back.
        if (isPhoneOptionAvailable()) {
            findViewById<TextView>(R.id.login_using_phone).performClick()
        } else {
            findViewById<TextView>(R.id.login_using_email).performClick()
            findViewById<TextView>(R.id.login_using_phone).visibility = View.GONE
        }
    }

    /**
     * Sends the login result to the event tracker. The user id is set when present, and the email
     * and phone number are read from the token only when a token exists. signup_completed is
     * logged for any non-null result, even one without a token.
     */
    private fun trackUserIdentifier(loginInfo: LoginInfo?) {
        var identifier: String? = null
        var loginMethodString: String? = null
        if (loginInfo != null) identifier = loginInfo.userId
        if (identifier != null) {
            CommonEventsTracker.setUserIdentifier(this, identifier)
        }
        if (loginInfo != null && loginInfo.userToken != null) {
            val userToken = loginInfo.userToken
            val email = Utils.getEmailFromToken(userToken)
            CommonEventsTracker.setUserEmail(this, email)
            val phoneNumber = Utils.getPhoneNumberFromToken(userToken)
            CommonEventsTracker.setUserPhoneNumber(this, phoneNumber)
        }
        // The method name is lowercased with Locale.ROOT, so the tracked value does not depend on
        // the device language.
        if (loginInfo != null) loginMethodString = loginInfo.method.toString().lowercase(
            Locale.ROOT
        )
        if (loginInfo != null) {
            CommonEventsTracker.logCustomEvent(
                this, "signup_completed",
                mapOf("method" to loginMethodString!!)
            )
        }
    }

    private fun hideErrorMessages() {
        findViewById<TextView>(R.id.login_entry_field_invalid_email_id)
            .visibility = View.GONE
        findViewById<TextView>(R.id.login_entry_field_invalid_phone_number)
            .visibility = View.GONE
    }

    /**
     * Joins the selected country code with the typed digits, with no separator. The leading empty
     * string turns the concatenation into a string even though selectedItem is typed as Any?.
     */
    private fun getPhoneNumber(): String {
        return "" + findViewById<AppCompatSpinner>(R.id.login_country_code_picker).selectedItem +
                findViewById<EditText>(R.id.login_number_entry_field)
                    .text
    }

    private fun getEmail(): String {
        return findViewById<EditText>(R.id.login_email_entry_field)
            .text.toString()
    }

    /**
     * The button is enabled only at exactly MIN_PHONE_NUMBER_LENGTH characters: 9 or 11 characters
     * both disable it.
     */
    private fun validatePhoneNumber() {
        // Check phone and button status.
        findViewById<TextView>(R.id.login_get_in).isEnabled =
            findViewById<EditText>(R.id.login_number_entry_field)
                .text.length == MIN_PHONE_NUMBER_LENGTH
    }

    /**
     * The button is enabled only when the field is non-empty and the whole text matches Android's
     * EMAIL_ADDRESS pattern. A partial address such as one with no domain keeps it disabled.
     */
    private fun validateEmail() {
        // Check email and button status.
        findViewById<TextView>(R.id.login_get_in).isEnabled =
            !findViewById<EditText>(R.id.login_email_entry_field).text.isNullOrEmpty() &&
            Patterns.EMAIL_ADDRESS.matcher(findViewById<EditText>(
                R.id
                    .login_email_entry_field
            )
                .text).matches()
    }

    /**
     * Up navigation closes the login screen instead of navigating to a parent activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Runs only through runIfAuthenticated, which supplies the token used for the profile request.
     * Both observers are attached before getUserProfile is called, so its result is delivered to
     * them.
     */
    private fun updateUiWithUser() {
        runIfAuthenticated { token: String ->
            findViewById<ProgressBar>(R.id.login_loading).visibility = View.VISIBLE
            val userProfileApiManager = UserProfileApiManager()
            userProfileApiManager.userProfileErrorResponse.observe(
                this
            ) { error: String? ->
                if (error != null) {
                    // With no profile from the server, onboarding starts with a profile filled
                    // with fixed default values and today's date, and this screen is finished.
                    val userProfile = UserProfile(
                        "",
                        "metric",
                        "medium",
                        "male",
                        160.0f,
                        50f,
                        dateFormat.format(System.currentTimeMillis()),
                        25f,
                        reason = "No existing user profile",
                        dietPreference = "vegetarian"
                    )
                    val intent = Intent(this, OnboardingActivity::class.java)
                    intent.putExtra("EXTRA_USER_PROFILE", userProfile)
                    startActivity(intent)
                    finish()
                }
            }
            userProfileApiManager.userProfileResponse.observe(
                this
            ) { userProfile: UserProfile? ->
                if (userProfile != null) {
                    findViewById<ProgressBar>(R.id.login_loading).visibility =
                        View.GONE
                    // If user's profile data is complete then launch HomeActivity or else
                    // launch OnboardingActivity
                    var completeUserProfile: UserProfile? = null
                    var isIncompleteOnboardingScreen = true
                    // A profile is accepted only when both error and reason are empty. Then
                    // isComplete decides between onboarding and home, and the user properties are
                    // recorded. Otherwise the default profile is sent to onboarding.
                    if (userProfile.error.isNullOrEmpty() && userProfile.reason
                            .isNullOrEmpty()
                    ) {
                        isIncompleteOnboardingScreen = !userProfile.isComplete()
                        completeUserProfile = userProfile
                        CommonEventsTracker.setUserProperty(this, userProfile)
                    } else {
                        completeUserProfile = UserProfile(
                            "",
                            "metric",
                            "medium",
                            "male",
                            160.0f,
                            50f,
                            dateFormat.format(System.currentTimeMillis()),
                            25f,
                            reason = "No existing user profile",
                            dietPreference = "vegetarian"
                        )
                    }
                    if (isIncompleteOnboardingScreen) {
                        val intent =
                            Intent(this, OnboardingActivity::class.java)
                        intent.putExtra("EXTRA_USER_PROFILE", completeUserProfile)
                        startActivity(intent)
                    } else {
                        HomeActivity.launchActivity(this)
                    }
                    // The login screen is finished on both paths, so back navigation from home or
                    // onboarding does not return to it.
                    finish()
                }
            }
            userProfileApiManager.getUserProfile(token, this)
        }
    }

    /**
     * Recomputes the button state after a failure. It checks the phone field first and falls back
     * to the email check only if that leaves the button disabled, so the button ends up enabled if
     * either field is currently valid.
     */
    private fun showLoginFailed(errorString: String) {
        validatePhoneNumber()
        if (!findViewById<TextView>(R.id.login_get_in).isEnabled) {
            validateEmail()
        }
    }

    /**
     * Reads the remote config phone-login flag; onCreate uses it to choose the starting input
     * mode.
     */
    fun isPhoneOptionAvailable(): Boolean {
        return FirebaseRemoteConfigManager.isPhoneLoginEnabled()
    }

    companion object {
        private const val TAG = "LoginActivity"
    }
}
