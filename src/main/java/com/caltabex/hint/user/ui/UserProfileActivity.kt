/*
 * Shows the signed-in user's profile read-only and opens the edit sheet for it. The
 * activity-scoped UserProfileViewModel is shared with UserProfileEditFragment, which fetches it
 * from the same activity. Loading starts in onPostResume, which requests the profile and shows the
 * spinner. The profile observer hides the spinner and fills the views. The error observer hides
 * it, shows a toast and finishes the activity. When a save from the edit sheet posts to
 * postUserProfileResponse, the profile is fetched again so the screen shows the saved values.
 */
package com.caltabex.hint.user.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.caltabex.hint.R
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.common.ui.CircleImageView
import com.caltabex.hint.home.dashboard.ui.plans.market.toPlanStoreMealPreference
import com.caltabex.hint.user.ui.model.UserProfileInfo
import com.caltabex.hint.user.ui.model.UserProfileViewModel

class UserProfileActivity : AppCompatActivity() {

    companion object {
        fun launchActivity(context: Context) {
            val intent = Intent(context, UserProfileActivity::class.java)
            context.startActivity(intent)
        }
    }

    private var userProfileViewModel: UserProfileViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)

        //configure toolbar
        val toolbar = findViewById<Toolbar>(R.id.activity_user_profile_tool_bar)
        // The toolbar shows no title or home button; the back image below handles going back.
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false)
            setHomeButtonEnabled(false)
            setDisplayShowTitleEnabled(false)
        }

        findViewById<ImageView>(R.id.activity_user_profile_back).setOnClickListener {
            onBackPressed()
        }

        userProfileViewModel = ViewModelProvider(this).get(UserProfileViewModel::class.java)
        // Any error hides the spinner, shows a generic toast and finishes the activity.
        userProfileViewModel?.userProfileErrorLiveData?.observe(this) {
            findViewById<ProgressBar>(R.id.user_info_loading).visibility =
                View.GONE
            Toast.makeText(
                this, R.string.generic_error,
                Toast.LENGTH_SHORT
            ).show()
            finish()
        }
        // Null values are ignored, leaving the spinner visible.
        userProfileViewModel?.userProfileResponse?.observe(this) {
            if (it != null) {
                findViewById<ProgressBar>(R.id.user_info_loading).visibility =
                    View.GONE
                initUserProfileDisplay(it)
            }
        }
        // There is no null check here: any value, including one already held when the observer
        // attaches, starts another fetch and shows the spinner.
        userProfileViewModel?.postUserProfileResponse?.observe(this) {
            runIfAuthenticated {
                userProfileViewModel?.getUserProfile(it, this)
            }
            findViewById<ProgressBar>(R.id.user_info_loading).visibility =
                View.VISIBLE
        }

    }

    private fun initUserProfileDisplay(userProfileInfo: UserProfileInfo) {
        findViewById<TextView>(R.id.user_info_full_name).text = userProfileInfo.fullName
        findViewById<TextView>(R.id.user_info_age).text = userProfileInfo.age
        findViewById<TextView>(R.id.user_info_gender).text = userProfileInfo.gender
        findViewById<TextView>(R.id.user_info_activity).text = userProfileInfo.activityLevel

        // A photo picked in the edit sheet, kept in the view model as imageUri, wins over the
        // server imageUrl; with neither, the image view is left unchanged.
        if (userProfileViewModel?.imageUri != null) {
            findViewById<CircleImageView>(R.id.user_info_image).setImageURI(userProfileViewModel?.imageUri)
        } else if (userProfileInfo.imageUrl != null) {
            Glide.with(this).load(userProfileInfo.imageUrl)
                .into(findViewById<CircleImageView>(R.id.user_info_image))
        }

        // Only the exact value metric shows centimetres; any other unit system, null included, is
        // converted to inches with one decimal. String.format uses the default locale, so the
        // decimal mark may be a comma.
        findViewById<TextView>(R.id.user_info_height).text =
            if ("metric" == userProfileInfo.unitSystem) {
                "${userProfileInfo.height} (cms)"
            } else {
                "${String.format("%.1f", Utils.convertCmsToInches(userProfileInfo.height.toFloat()))} (inches)"
            }

        // Same rule as height, but pounds get two decimals.
        findViewById<TextView>(R.id.user_info_weight).text =
            if ("metric" == userProfileInfo.unitSystem) {
                "${userProfileInfo.weight} (kgs)"
            } else {
                "${String.format("%.2f", Utils.convertKilosToPounds(userProfileInfo.weight.toFloat()))} (lbs)"
            }

        findViewById<TextView>(R.id.user_info_bmi).text =
            String.format("%.1f", userProfileInfo.bmi.toFloat())

        findViewById<TextView>(R.id.user_info_diet_preference).text =
            userProfileInfo.dietPreference?.toPlanStoreMealPreference() ?: "--"
        // Keys are mapped to display strings and joined with commas; a null or empty list ends as
        // an empty string, which ifEmpty turns into --. Health conditions follow the same steps.
        findViewById<TextView>(R.id.user_info_interests).text =
            userProfileInfo.interests.orEmpty().fold(listOf<String>()) { currentList, value ->
                currentList + Utils.getStringFromResource(this, value)
            }.joinToString(", ").ifEmpty { "--" }
        findViewById<TextView>(R.id.user_info_health_conditions).text =
            userProfileInfo.healthConditions.orEmpty().fold(listOf<String>()) { currentList, value ->
                currentList + Utils.getStringFromResource(this, value)
            }.joinToString(", ").ifEmpty { "--" }
        //launch user profile edit fragment
        findViewById<ImageView>(R.id.user_info_edit).setOnClickListener {
            UserProfileEditFragment().show(
                supportFragmentManager, null
            )
        }
    }

    /**
     * The first load happens here too, and it repeats on every resume, so the profile is refreshed
     * whenever the screen returns to the foreground.
     */
    override fun onPostResume() {
        super.onPostResume()
        runIfAuthenticated {
            userProfileViewModel?.getUserProfile(it, this)
        }
        findViewById<ProgressBar>(R.id.user_info_loading).visibility =
            View.VISIBLE
    }

}
