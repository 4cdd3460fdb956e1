/*
 * Drives the account settings screen: it loads the user's personal info, shows either their email
 * or phone number, and offers logout and account deletion. One activity-scoped UserViewModel is
 * shared with the deletion bottom sheet. The sheet starts the deletion, and the LiveData observers
 * here report the outcome, dismiss the sheet and, on success, log the user out. Both logout and
 * successful deletion end by killing the process 1500 ms later instead of navigating to another
 * screen.
 */
package com.caltabex.hint.user.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.home.dashboard.ui.plans.UserPersonalInfo
import com.caltabex.hint.login.LoginManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.system.exitProcess

class UserAccountSettingsActivity : AppCompatActivity() {
    /**
     * Holds the last sheet shown so the deletion observers can dismiss it; it is null until the
     * delete row is tapped.
     */
    private var userAccountDeleteFragment: UserAccountDeleteFragment? = null

    override fun onResume() {
        super.onResume()
        CommonEventsTracker.logCustomEvent(
            this,
            "account_settings_screen_viewed"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_user_account_settings)
        setSupportActionBar(findViewById(R.id.activity_user_account_tool_bar))
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(false)
            it.setHomeButtonEnabled(false)
            it.setDisplayShowTitleEnabled(false)

        }
        // The spinner stays visible until personal info arrives, and only the personal info
        // observer hides it.
        findViewById<ProgressBar>(R.id.activity_user_account_loading).visibility = View.VISIBLE
        val userViewModel = ViewModelProvider(this).get(UserViewModel::class.java)

        userViewModel.deleteAccountErrorLiveData.observe(
            this,
            Observer<Boolean> {
                // Any non-null value, true or false, counts as an error here, so the toast shows
                // and the sheet closes.
                it?.let { isError ->
                    Toast.makeText(
                        this,
                        R.string.generic_error,
                        Toast.LENGTH_SHORT
                    ).show()
                    userAccountDeleteFragment?.dismiss()
                }
            })


        userViewModel.deleteAccountResponseLiveData.observe(
            this,
            Observer<Boolean> {
                // This fires for any non-null value; the Boolean itself is never read.
                it?.let { isError ->
                    Toast.makeText(
                        this,
                        R.string.account_deleted_msg,
                        Toast.LENGTH_SHORT
                    ).show()
                    userAccountDeleteFragment?.dismiss()
                    LoginManager.logoutUser(this)
                    // Quit the app shortly after the user has been logged out.
                    findViewById<ProgressBar>(R.id.activity_user_account_loading).postDelayed({
                        // The delayed runnable goes through the view's main-thread handler, so the
                        // toast has 1500 ms to appear before exitProcess(0) ends the whole
                        // process.
                        exitProcess(0)
                    }, 1500)
                }
            })

        userViewModel.userPersonalIdLiveData.observe(this, Observer<UserPersonalInfo?> {
            it?.apply {

                findViewById<ProgressBar>(R.id.activity_user_account_loading).visibility =
                    View.GONE

                // Email takes priority: when emailId is null or "", the label switches to mobile
                // number and phoneNumber is shown instead.
                if (!it.emailId.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.activity_user_email_lbl).setText(R.string.email_lbl)
                    findViewById<TextView>(R.id.activity_user_email).text = it.emailId
                } else {
                    findViewById<TextView>(R.id.activity_user_email_lbl).setText(R.string.lbl_mobile_number)
                    findViewById<TextView>(R.id.activity_user_email).text = it.phoneNumber
                }

            }
        })

        findViewById<TextView>(R.id.activity_user_account_logout).setOnClickListener {
            runIfAuthenticated {
                // Fetching the token is asynchronous, so logout and the exit timer below start
                // before this listener runs; a failed fetch is only logged and skips the token
                // removal.
                FirebaseMessaging.getInstance().token.addOnCompleteListener(
                    OnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            Log.w("FCMToken", "Fetching FCM token failed", task.exception)
                            return@OnCompleteListener
                        }
                        val token = task.result
                        Preferences.resetFCMTokenRegistered(this)
                        userViewModel.removeFCMTokenFromUserId(it, token)
                        Log.i("FCMToken", "removingToken")
                    })
            }

            LoginManager.logoutUser(this)
            Toast.makeText(this, getString(R.string.logged_out), Toast.LENGTH_LONG).show()
            findViewById<ProgressBar>(R.id.activity_user_account_loading).postDelayed({
                exitProcess(0)
            }, 1500)

        }

        runIfAuthenticated {
            // Requests the personal info that the observer above displays; that observer is also
            // what hides the spinner.
            userViewModel.getUserPersonalInfo(it)
        }


        findViewById<ImageView>(R.id.activity_user_account_back).setOnClickListener {
            onBackPressed()
        }
        findViewById<RelativeLayout>(R.id.activity_user_account_delete).setOnClickListener {
            // Each tap creates and shows a new sheet and overwrites this reference, so the
            // observers dismiss only the most recent one.
            userAccountDeleteFragment = UserAccountDeleteFragment().apply {
                show(supportFragmentManager, null)
            }
        }
    }

    companion object {
        /**
         * Starts this screen with a plain intent that carries no extras.
         */
        fun launchActivity(context: Context) {
            val intent = Intent(context, UserAccountSettingsActivity::class.java)
            context.startActivity(intent)
        }
    }
}
