/*
 * Shows one of two RDA tables, for men or for women, chosen by the gender in the user's profile.
 * onCreate wires three LiveData observers on UserProfileViewModel, then asks for the profile with
 * an access token and shows a loading spinner. A profile response hides the spinner and picks the
 * table, an error shows a toast and closes the screen, and a posted profile triggers a fresh load.
 */
package com.caltabex.hint.user.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.user.ui.model.UserProfileInfo
import com.caltabex.hint.user.ui.model.UserProfileViewModel

/**
 * Shows the RDA table matching the user's gender.
 */
class RDAActivity : AppCompatActivity() {

    /**
     * Stays null until onCreate obtains it from ViewModelProvider, which is why every use goes
     * through a safe call.
     */
    private var userProfileViewModel: UserProfileViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_user_profile_rda)
        setSupportActionBar(findViewById(R.id.activity_user_profile_rda_tool_bar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false);
            setHomeButtonEnabled(false);
            setDisplayShowTitleEnabled(false);
        }

        val userProfileBack: ImageView = findViewById(R.id.activity_user_profile_rda_back)
        userProfileBack.setOnClickListener {
            onBackPressed()
        }

        userProfileViewModel = ViewModelProvider(this).get(UserProfileViewModel::class.java)

        userProfileViewModel?.let {
            // The emitted value is ignored, so any emission on the error stream, even false, ends
            // the activity.
            it.userProfileErrorLiveData?.observe(this) { isError ->
                findViewById<ProgressBar>(R.id.rda_user_info_loading).visibility = View.GONE
                Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show()
                finish()
            }
        }

        userProfileViewModel?.let {
            it.userProfileResponse?.observe(this) { userProfileInfo ->
                if (userProfileInfo != null) {
                    findViewById<ProgressBar>(R.id.rda_user_info_loading).visibility = View.GONE
                    initUserProfileDisplay(userProfileInfo)
                }
            }
        }

        // Reload the profile after it has been posted.
        userProfileViewModel?.let {
            it.postUserProfileResponse?.observe(this) { id ->
                runIfAuthenticated { token ->
                    userProfileViewModel?.let {
                        it.getUserProfile(token, this)
                    }
                }
                // Set after the reload request, so the spinner covers the wait for the next
                // profile response.
                findViewById<ProgressBar>(R.id.rda_user_info_loading).visibility = View.VISIBLE
            }
        }

        runIfAuthenticated { token ->
            userProfileViewModel?.let {
                it.getUserProfile(token, this)
            }
        }
        findViewById<ProgressBar>(R.id.rda_user_info_loading).visibility = View.VISIBLE
    }

    private fun initUserProfileDisplay(userProfileInfo: UserProfileInfo) {
        // The match ignores case, so "Male" or "MALE" gives the men's table, while a null gender
        // or any other text, such as "female", falls to the women's table.
        if ("male".equals(userProfileInfo.gender, true)) {
            // male
            findViewById<ScrollView>(R.id.rda_men).visibility = View.VISIBLE
            findViewById<ScrollView>(R.id.rda_women).visibility = View.GONE
        } else {
            // any other gender value
            findViewById<ScrollView>(R.id.rda_men).visibility = View.GONE
            findViewById<ScrollView>(R.id.rda_women).visibility = View.VISIBLE
        }

    }

    companion object {

        /**
         * Starts the screen with no extras, because the activity loads the profile itself.
         */
        fun launchActivity(context: Context) {
            val intent = Intent(context, RDAActivity::class.java)
            context.startActivity(intent)
        }
    }
}
