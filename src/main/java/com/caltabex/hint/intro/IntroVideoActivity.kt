/*
 * Shows a looping intro video with a get-started action. It then runs the same login, onboarding
 * and home routing as IntroActivity. The video is set up in onResume, and the button or back press
 * calls wrapUp. In the onboarding branch, wrapUp observes the profile responses from
 * UserProfileApiManager before sending the request.
 */
package com.caltabex.hint.intro

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.login.LoginManager
import com.caltabex.hint.login.ui.LoginActivity
import com.caltabex.hint.user.server.UserProfileApiManager
import com.caltabex.hint.user.server.model.UserProfile
import com.caltabex.hint.user.ui.onboarding.OnboardingActivity
import java.text.SimpleDateFormat
import java.util.Locale

class IntroVideoActivity : AppCompatActivity() {

    /**
     * Set on the first authenticated callback, so repeated button taps or back presses cannot send
     * a second profile request.
     */
    private var profileRequestStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("IntroVideoActivity", "onCreate")
        setContentView(R.layout.activity_intro_video)
    }

    /**
     * Because setup runs on every resume, returning to this screen reloads the video and starts it
     * again from the beginning.
     */
    override fun onResume() {
        super.onResume()
        Log.i("IntroVideoActivity", "onResume")

        findViewById<VideoView>(R.id.videoView).apply {
            // The android.resource scheme addresses the raw video bundled with this package by its
            // resource id.
            setVideoURI((Uri.parse("android.resource://$packageName/${R.raw.caltabex}")))
            start()
            // Restarting on completion makes the video loop for as long as the screen is shown.
            setOnCompletionListener {
                start()
            }
        }

        findViewById<TextView>(R.id.get_started).setOnClickListener {
            wrapUp()
        }
    }

    override fun onBackPressed() {
        wrapUp()
    }

    /**
     * Records the intro as done before routing, so it is recorded on every path, including the
     * login path.
     */
    private fun wrapUp() {
        LoginManager.setIntroDone(this, true)

        if (!LoginManager.isSignedIn(this)) {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        } else if (!LoginManager.isOnboardingComplete(this)) {
            runIfAuthenticated { accessToken ->
                if (profileRequestStarted) return@runIfAuthenticated
                profileRequestStarted = true
                UserProfileApiManager().apply {
                    userProfileResponse.observe(this@IntroVideoActivity) { serverUserProfile ->
                        val userProfile = if (
                            serverUserProfile.error.isNullOrEmpty() &&
                            serverUserProfile.reason.isNullOrEmpty()
                        ) {
                            CommonEventsTracker.setUserProperty(this@IntroVideoActivity, serverUserProfile)
                            serverUserProfile
                        } else {
                            // No usable profile on the server: start onboarding from defaults
                            UserProfile(
                                "",
                                "metric",
                                "medium",
                                "male",
                                160f,
                                50f,
                                SimpleDateFormat("MM-dd-yyyy", Locale.getDefault())
                                    .format(System.currentTimeMillis()),
                                25f,
                                error = "No existing user profile",
                                dietPreference = "vegetarian"
                            )
                        }

                        // A complete profile goes straight to home. An incomplete one goes to
                        // onboarding with the profile attached under EXTRA_USER_PROFILE.
                        if (userProfile.isComplete()) {
                            HomeActivity.launchActivity(this@IntroVideoActivity)
                        } else {
                            val intent = Intent(this@IntroVideoActivity, OnboardingActivity::class.java).apply {
                                putExtra("EXTRA_USER_PROFILE", userProfile)
                            }
                            startActivity(intent)
                        }
                        finish()
                    }

                    // A non-null error response still opens onboarding, only without a profile
                    // extra.
                    userProfileErrorResponse.observe(this@IntroVideoActivity) {
                        if (it != null) {
                            startActivity(Intent(this@IntroVideoActivity, OnboardingActivity::class.java))
                            finish()
                        }
                    }

                    getUserProfile(accessToken, this@IntroVideoActivity)
                }
            }
        } else {
            HomeActivity.launchActivity(this)
            finish()
        }
    }
}
