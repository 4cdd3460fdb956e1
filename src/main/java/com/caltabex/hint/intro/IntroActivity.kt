/*
 * Runs a three-page intro carousel and then sends the user to login, onboarding or home. onCreate
 * fills a ViewPager2 through IntroSliderAdapter and links the dot indicator. registerListeners
 * then starts a 3-second auto-advance chain and binds the exit tap. Tapping the switcher's shown
 * view or pressing back calls wrapUp, which marks the intro done. wrapUp then routes on
 * LoginManager state. Its onboarding branch fetches the profile through UserProfileApiManager and
 * decides from the LiveData responses.
 */
package com.caltabex.hint.intro

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextSwitcher
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.login.LoginManager
import com.caltabex.hint.login.ui.LoginActivity
import com.caltabex.hint.user.server.UserProfileApiManager
import com.caltabex.hint.user.server.model.UserProfile
import com.caltabex.hint.user.ui.onboarding.OnboardingActivity
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator
import java.text.SimpleDateFormat
import java.util.Locale

class IntroActivity : AppCompatActivity() {

    /**
     * Holds the intro pages. Its lastIndex bounds tryMovingNext, and the adapter copies the
     * contents into its own list.
     */
    private var fragmentList : ArrayList<Fragment> = ArrayList()

    private var currentIntroButtonText = ""

    /**
     * Set on the first authenticated callback in wrapUp, so a later tap or back press cannot
     * register more observers or send another profile request.
     */
    private var profileRequestStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets the layout extend behind the system bars while keeping insets stable as bars show
        // or hide.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        setContentView(R.layout.activity_intro)

        val sliderAdapter = IntroSliderAdapter(this)

        fragmentList.addAll(listOf(
                IntroFragmentOne(),
                IntroFragmentTwo(),
                IntroFragmentThree())
        )

        sliderAdapter.setFragmentList(fragmentList)

        val introSlider: ViewPager2 = findViewById(
                R.id.intro_slider)
        introSlider.adapter = sliderAdapter

        val introIndicators: DotsIndicator = findViewById(
                R.id.intro_indicator)
        introIndicators.setViewPager2(introSlider)

        registerListeners()
    }

    private fun registerListeners() {
        val slideInFromStart = AnimationUtils.loadAnimation(
                findViewById<TextSwitcher>(R.id.intro_next).context, android.R.anim.slide_in_left
        )
        slideInFromStart.duration = 500

        val slideOutToEnd = AnimationUtils.loadAnimation(
                findViewById<TextSwitcher>(R.id.intro_next).context, android.R.anim.slide_out_right
        )
        slideOutToEnd.duration = 500

        // The switcher slides new views in from the start and old ones out to the end, each
        // animation lasting 500 ms.
        findViewById<TextSwitcher>(R.id.intro_next).inAnimation = slideInFromStart

        findViewById<TextSwitcher>(R.id.intro_next).outAnimation = slideOutToEnd

        // Starts the auto-advance chain; the first page move happens 3 seconds after the listeners
        // are set.
        findViewById<ViewPager2>(R.id.intro_slider).postDelayed({
            tryMovingNext()
        }, 3000)

        findViewById<ViewPager2>(R.id.intro_slider)
                .registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
                    // Re-binds the click on each page selection to whichever of the switcher's
                    // views is shown at that moment, so tapping it ends the intro; a null current
                    // view is skipped.
                    override fun onPageSelected(position: Int) {
                        val switcherView = findViewById<TextSwitcher>(R.id.intro_next).currentView

                        if (switcherView != null) {
                            switcherView.setOnClickListener {
                                wrapUp()
                            }
                        }
                    }
                })
    }

    /**
     * Moves forward one page and reschedules itself until the last page. With three pages
     * (lastIndex 2), it goes 0→1 and 1→2, then stops. It reads currentItem each time, so manual
     * swipes shift where it resumes.
     */
    private fun tryMovingNext() {
        if (findViewById<ViewPager2>(R.id.intro_slider).currentItem < fragmentList.lastIndex) {
            findViewById<ViewPager2>(R.id.intro_slider).setCurrentItem(
                    findViewById<ViewPager2>(R.id.intro_slider).currentItem + 1,
                    true)

            findViewById<ViewPager2>(R.id.intro_slider).postDelayed({
                tryMovingNext()
            }, 3000)
        }
    }

    /**
     * Back does not simply close the screen; it runs the same routing as the exit tap.
     */
    override fun onBackPressed() {
        wrapUp()
    }

    /**
     * Not signed in goes to login; signed in but not onboarded fetches the profile first;
     * otherwise it goes straight to home. Each path finishes this activity.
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
                    userProfileResponse.observe(this@IntroActivity) { serverUserProfile ->
                        val userProfile = if (
                            serverUserProfile.error.isNullOrEmpty() &&
                            serverUserProfile.reason.isNullOrEmpty()
                        ) {
                            CommonEventsTracker.setUserProperty(this@IntroActivity, serverUserProfile)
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

                        // A complete profile skips onboarding. An incomplete one, including the
                        // default, is passed to onboarding under EXTRA_USER_PROFILE.
                        if (userProfile.isComplete()) {
                            HomeActivity.launchActivity(this@IntroActivity)
                        } else {
                            val intent = Intent(this@IntroActivity, OnboardingActivity::class.java).apply {
                                putExtra("EXTRA_USER_PROFILE", userProfile)
                            }
                            startActivity(intent)
                        }
                        finish()
                    }

                    // A non-null error still leads to onboarding, but without a profile extra.
                    userProfileErrorResponse.observe(this@IntroActivity) {
                        if (it != null) {
                            startActivity(Intent(this@IntroActivity, OnboardingActivity::class.java))
                            finish()
                        }
                    }

                    getUserProfile(accessToken, this@IntroActivity)
                }
            }
        } else {
            HomeActivity.launchActivity(this)
            finish()
        }
    }
}
