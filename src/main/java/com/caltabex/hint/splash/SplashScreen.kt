/*
 * Decides where the app goes after launch, once the splash animation finishes playing. The end of
 * the animation triggers launchFlow. launchFlow sends the user to the intro video or to login if
 * those steps are not done, and otherwise asks the server for the user's profile. The profile
 * reply chooses between home, carrying any link forwarded by DeepLinkActivity, and onboarding.
 * Each branch that starts another screen also finishes this one, so the splash does not stay on
 * the back stack.
 */
package com.caltabex.hint.splash

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.airbnb.lottie.LottieAnimationView
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.intro.IntroVideoActivity
import com.caltabex.hint.login.LoginManager
import com.caltabex.hint.login.ui.LoginActivity
import com.caltabex.hint.user.server.UserProfileApiManager
import com.caltabex.hint.user.server.model.UserProfile
import com.caltabex.hint.user.ui.onboarding.OnboardingActivity

import java.text.SimpleDateFormat
import java.util.Locale

class SplashScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        val lottieAnimationView = findViewById<LottieAnimationView>(R.id.splash_logo)
        // Only the end callbacks act; the start, cancel and repeat callbacks are left empty.
        lottieAnimationView.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                launchFlow()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator, isReverse: Boolean) {
            }

            // Both end overloads call launchFlow, so routing starts whichever of the two the
            // platform invokes.
            override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
                launchFlow()
            }
        })
        // Starts the animation whose end callback drives all the routing below.
        lottieAnimationView.playAnimation()
    }

    /**
     * The order of checks matters. A user who has not seen the intro goes there even when not
     * signed in. Only a signed-in user who has already seen the intro reaches the profile lookup.
     */
    private fun launchFlow() {
        when {
            !LoginManager.isIntroDone(this) -> {
                finish()
                startActivity(Intent(this@SplashScreen, IntroVideoActivity::class.java))
            }
            !LoginManager.isSignedIn(this) -> {
                finish()
                startActivity(Intent(this@SplashScreen, LoginActivity::class.java))
            }
            else -> {
                onboardingFlowCheck()
            }
        }
    }

    private fun onboardingFlowCheck() {
        // The block runs only through runIfAuthenticated, and its parameter is passed as the first
        // argument to getUserProfile.
        runIfAuthenticated {
            val userProfileApiManager = UserProfileApiManager()
            // Both observers are registered before the request is sent and are tied to this
            // activity's lifecycle.
            userProfileApiManager.userProfileResponse.observe(this, { userProfile ->
                if (userProfile.error.isNullOrEmpty() and userProfile.reason.isNullOrEmpty()) {
                    // A reply counts as successful only when both error and reason are null or
                    // empty. A complete profile is then saved to Preferences and passed to
                    // CommonEventsTracker.setUserProperty before going to home.
                    if (userProfile.isComplete()) {
                        Preferences.saveUserProfileLocally(this, userProfile)
                        CommonEventsTracker.setUserProperty(this, userProfile)
                        // Calls setOnboardingComplete when either the local flag or the WebEngage
                        // tracking flag is still unset. For example, local true but tracked false
                        // still makes the call.
                        if (!LoginManager.isOnboardingComplete(this) || !LoginManager.isOnboardingCompleteTrackedOnWebEngage(this)) {
                            LoginManager.setOnboardingComplete(this, userProfile)
                        } else {
                            Log.d("Splash screen", "Onboarding already completed")
                        }
                        // A link handed on by DeepLinkActivity goes on to home, which opens it.
                        intent.data?.let { startActivity(HomeActivity.getLaunchIntentForDeepLinks(this, it.toString())) }
                            ?: HomeActivity.launchActivity(this)
                    } else {
                        val deviceDate = SimpleDateFormat(
                                "MM-dd-yyyy",
                                Locale.getDefault()
                        ).format(System.currentTimeMillis())
                        val dummyDate = UserProfile(
                                name = "",
                                unitSystem = "metric",
                                activityLevel = "medium",
                                gender = "male",
                                height = 160F,
                                weight = 50F,
                                dob = deviceDate,
                                bmi = 25F,
                                error = "No existing user profile",
                                dietPreference = "vegetarian"
                        )
                        // An incomplete profile goes to onboarding, with the server's profile
                        // attached under EXTRA_USER_PROFILE for OnboardingActivity to read.
                        val intent = Intent(this, OnboardingActivity::class.java)
                        intent.putExtra("EXTRA_USER_PROFILE", userProfile)
                        startActivity(intent)
                    }
                } else {
                    // A reply carrying an error or a reason still goes to home, but without
                    // forwarding any deep link.
                    HomeActivity.launchActivity(this)
                }
                // Finishes the splash after whichever screen the reply started.
                finish()
            })

            // A non-null value on the separate error stream sends the user to onboarding with no
            // profile extra; a null value is ignored.
            userProfileApiManager.userProfileErrorResponse.observe(this, { error ->
                error?.let {
                    val intent = Intent(this,OnboardingActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            })
            // Sends the request last, after both observers are in place.
            userProfileApiManager.getUserProfile(it, this@SplashScreen)
        }
    }
}
