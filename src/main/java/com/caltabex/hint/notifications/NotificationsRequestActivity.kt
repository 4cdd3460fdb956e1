/*
 * Full-screen prompt that asks the user to allow notifications. Allow starts the system permission
 * request, while deny goes straight to the home screen. Either permission outcome also opens home
 * and closes this screen. Every creation records the current time as the last notification
 * request, and back presses are ignored, so the user must choose.
 */
package com.caltabex.hint.notifications

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.caltabex.hint.R
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.home.ui.HomeActivity

class NotificationsRequestActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications_request)
        findViewById<TextView>(R.id.allow_notifications).setOnClickListener {
            // Request code 100 must match the check in onRequestPermissionsResult, because any
            // other code is only logged.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 100)
        }
        findViewById<TextView>(R.id.deny_notifications).setOnClickListener {
            HomeActivity.launchActivity(this)
            finish()
        }
        // Runs on every onCreate, including recreation after a configuration change, not only when
        // the user makes a choice.
        Preferences.setLastNotificationsRequestedTimeInEpoch(this, System.currentTimeMillis())
    }

    /**
     * Left empty without calling super, so the back button cannot dismiss the prompt.
     */
    override fun onBackPressed() {
        // Do nothing
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 100) {
            // An empty result, as when the request is cancelled, is treated as a denial. Both
            // branches open home and finish; only the log message differs.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted
                Log.d("NotificationsRequestActivity", "Permission granted")
                HomeActivity.launchActivity(this)
                finish()
            } else {
                // Permission is denied
                Log.d("NotificationsRequestActivity", "Permission denied forever")
                HomeActivity.launchActivity(this)
                finish()
            }
        } else {
            Log.d("NotificationsRequestActivity", "Unknown request code")
        }
    }

    companion object {
        /**
         * Starts the prompt from any context, with no extras.
         */
        fun launchActivity(context: Context) {
            context.startActivity(Intent(context, NotificationsRequestActivity::class.java))
        }
    }
}
