/*
 * Runs onboarding as a ViewPager2 of pages from OnboardingSliderAdapter, with swiping turned off,
 * so only the Next and back handlers change the page. A profile passed in the intent is put into
 * the view model. Whether it has a name picks the first page's button text. Each page change swaps
 * the visible button, sets Next or Submit text and rebinds the click listeners with the new
 * position. nextClickHandler lets the current page fragment veto moving on; on the last page it
 * calls wrapUp instead. wrapUp posts the profile, stores the reply locally, fetches a fresh access
 * token, then opens the home screen and finishes.
 */
package com.caltabex.hint.user.ui.onboarding

import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.login.LoginManager
import com.caltabex.hint.login.server.AccessTokenManager
import com.caltabex.hint.user.server.UserProfileApiManager
import com.caltabex.hint.user.ui.onboarding.viewmodel.OnboardingViewModel

/**
 * Intent extra key under which callers pass a parcelable user profile.
 */
internal const val EXTRA_USER_PROFILE = "EXTRA_USER_PROFILE"

class OnboardingActivity : AppCompatActivity() {
    private var adapter: OnboardingSliderAdapter? = null
    private var onboardingViewModel: OnboardingViewModel? = null
    /**
     * True only when a profile with a non-null name was passed in. The first page's agree button
     * then reads "next".
     */
    private var hasUserName: Boolean = false
    /**
     * Last text put on the switcher. Comparing against it means setText, and so the slide
     * animation, runs only when the text actually changes.
     */
    private var currentIntroButtonText: String = ""
    /**
     * Stops repeated Submit taps from sending a second save. It is cleared only by the error
     * observer.
     */
    private var isSavingProfile: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        setContentView(R.layout.activity_onboarding)
        onboardingViewModel = ViewModelProvider(this)[OnboardingViewModel::class.java]
        if(intent.hasExtra(EXTRA_USER_PROFILE)) {
            onboardingViewModel?.userProfile =
                intent.getParcelableExtra(EXTRA_USER_PROFILE)
        }
        onboardingViewModel?.let {
            if (it.userProfile != null && it.userProfile?.name != null) {
                hasUserName = true
            }
        }
        adapter = OnboardingSliderAdapter(this, hasUserName)
        findViewById<ViewPager2>(R.id.onboarding_slider).adapter = adapter
        // With swiping off, pages advance only through nextClickHandler, which checks that the
        // page is complete.
        findViewById<ViewPager2>(R.id.onboarding_slider).isUserInputEnabled = false

        registerListeners()
    }

    private fun registerListeners() {
        findViewById<TextSwitcher>(R.id.onboarding_next).setText(getString(R.string.next))
        val inAnimation = AnimationUtils.loadAnimation(
            findViewById<TextSwitcher>(R.id.onboarding_next).context,
            android.R.anim.slide_in_left
        )
        inAnimation.duration = 500

        val outAnimation = AnimationUtils.loadAnimation(
            findViewById<TextSwitcher>(R.id.onboarding_next).context,
            android.R.anim.slide_out_right
        )
        outAnimation.duration = 500

        findViewById<TextSwitcher>(R.id.onboarding_next).inAnimation = inAnimation
        findViewById<TextSwitcher>(R.id.onboarding_next).outAnimation = outAnimation
        adapter?.notifyDataSetChanged()
        findViewById<ViewPager2>(R.id.onboarding_slider).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback(){
            override fun onPageSelected(position: Int) {
                // The skip icon acts as back, so it is hidden on the first page, where there is
                // nothing to go back to.
                findViewById<ImageView>(R.id.onboarding_skip).visibility = if(position > 0) View.VISIBLE else View.GONE
                if(position < adapter!!.itemCount - 1) {
                    // The first page uses the agree_and_next text button; the middle pages use the
                    // animated switcher.
                    if(position == 0) {
                        findViewById<FrameLayout>(R.id.onboarding_next_button).visibility =  View.GONE
                        findViewById<TextView>(R.id.agree_and_next).visibility = View.VISIBLE
                        if(hasUserName) {
                            findViewById<TextView>(R.id.agree_and_next).text = getString(R.string.next)
                        }
                    } else {
                        findViewById<FrameLayout>(R.id.onboarding_next_button).visibility =  View.VISIBLE
                        findViewById<TextView>(R.id.agree_and_next).visibility = View.GONE

                        val newString = getString(R.string.next)
                        if(currentIntroButtonText != newString) {
                            currentIntroButtonText = newString
                            findViewById<TextSwitcher>(R.id.onboarding_next).setText(newString)
                        }
                    }

                } else {
                    // Only the last page reaches here. For example, with 4 pages, position 3 shows
                    // Submit.
                    val submitString = getString(R.string.submit)
                    if(currentIntroButtonText != submitString) {
                        findViewById<TextSwitcher>(R.id.onboarding_next).setText(submitString)
                        currentIntroButtonText = submitString
                    }
                }
                // Both listeners are replaced on every page change because they capture this
                // position for nextClickHandler.
                findViewById<TextView>(R.id.agree_and_next).setOnClickListener {
                    nextClickHandler(position)
                }
                // setText swaps the switcher's child view, so the listener goes on the view now
                // showing, after any text change above.
                findViewById<TextSwitcher>(R.id.onboarding_next).currentView?.setOnClickListener {
                    nextClickHandler(position)
                }
            }
        })

        // Skip goes back one page through onBackPressed; it does not skip ahead.
        findViewById<ImageView>(R.id.onboarding_skip).setOnClickListener {
            onBackPressed()
        }
    }

    private fun nextClickHandler(position: Int) {
        // ViewPager2 tags its page fragments as "f" + item position
        val fragment = supportFragmentManager.findFragmentByTag("f" + findViewById<ViewPager2>(
                R.id.onboarding_slider
            ).currentItem)
        // If no fragment carries that tag, or it is not an IMoveNextListener, or it reports
        // missing details, the tap does nothing.
        fragment?.let {
            if(it is IMoveNextListener
                && it.hasAllDetailsToProceedNext()) {
                it.getTrackingLocationName()?.let {
                    OnboardingEventsTracker.trackOnboardingNextTapped(it)
                }
                // With 4 pages, position 2 moves to page 3 and position 3 calls wrapUp.
                if(position < adapter!!.itemCount - 1) {
                    findViewById<ViewPager2>(R.id.onboarding_slider).currentItem = position + 1
                } else {
                    wrapUp()
                }
            }
        }
    }

    override fun onBackPressed() {
        // super.onBackPressed is never called, so back on the first page does nothing and does not
        // close onboarding.
        if(findViewById<ViewPager2>(R.id.onboarding_slider).currentItem > 0)   {
            // The page is decremented first, so the fragment looked up next, and the location
            // tracked, is the page being returned to.
            findViewById<ViewPager2>(R.id.onboarding_slider).currentItem--
            val fragment = supportFragmentManager.findFragmentByTag("f" + findViewById<ViewPager2>(
                R.id.onboarding_slider
            ).currentItem)
            fragment?.let {
                (it as? IMoveNextListener)?.getTrackingLocationName()
                    ?.let { it1 -> OnboardingEventsTracker.trackOnboardingBackTapped(it1) }
            }
        }
    }

    private fun wrapUp() {
        // Ignores calls while a save is in flight.
        if (isSavingProfile) return
        val userProfileApiManager = UserProfileApiManager()
        // Observers are attached before the request is sent, so the reply cannot arrive before
        // they exist. On error the flag is cleared, the spinner hidden and a toast shown, so
        // Submit can be retried.
        userProfileApiManager.postUserProfileErrorResponse.observe(this) {
            it?.let {
                isSavingProfile = false
                findViewById<ProgressBar>(R.id.user_profile_loading).visibility = View.GONE
                Toast.makeText(this, R.string.generic_error, Toast.LENGTH_LONG).show()
            }
        }
        // On success the returned profile is saved locally, then a new access token is requested.
        // Home is launched only when that token is non-empty; otherwise the spinner stays up.
        userProfileApiManager.postUserProfileResponse.observe(this) { userProfile ->
            userProfile?.let {
                Preferences.saveUserProfileLocally(this, it)
                AccessTokenManager.getNewAccessToken().observe(this) {
                    if (!it.isNullOrEmpty()) {
                        findViewById<ProgressBar>(R.id.user_profile_loading).visibility = View.GONE
                        HomeActivity.launchActivity(this)
                        // Onboarding is marked complete with the server's profile, not the view
                        // model's copy.
                        LoginManager.setOnboardingComplete(this, userProfile)
                        finish()
                    }
                }
            }
        }
        runIfAuthenticated { token ->
            findViewById<ProgressBar>(R.id.user_profile_loading).visibility = View.VISIBLE
            // The spinner is shown before this check. With no profile no request is sent and
            // isSavingProfile stays false.
            onboardingViewModel?.userProfile?.let {
                isSavingProfile = true
                userProfileApiManager.saveUserProfile(token, it, this)
                CommonEventsTracker.setUserProperty(this, it)
            }
        }
    }
}
