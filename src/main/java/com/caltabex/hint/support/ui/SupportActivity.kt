/*
 * Shows support contact options. Tapping the email line opens a send-mail intent addressed to the
 * support address from resources. Tapping the phone line opens the dialer with the support number,
 * and the back image closes the screen. The companion launcher is the way other screens open it.
 */
package com.caltabex.hint.support.ui

import android.content.Context
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.caltabex.hint.R

class SupportActivity : AppCompatActivity() {

    companion object {
        /**
         * Builds an explicit intent for this activity and starts it from the given context.
         */
        fun launchActivity(context: Context) {
            val supportActivity = Intent(context, SupportActivity::class.java)
            context.startActivity(supportActivity)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_support_settings)
        //Local variable
        val supportToolBar = findViewById<Toolbar>(R.id.activity_user_support_tool_bar)
        // The toolbar becomes the action bar but shows no title and no up button; going back is
        // handled by the separate back image below.
        setSupportActionBar(supportToolBar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false)
            setHomeButtonEnabled(false)
            setDisplayShowTitleEnabled(false)
        }

        findViewById<TextView>(R.id.support_contact_email).setOnClickListener {
            // Assigns the activity's own intent property, so getIntent returns this mail intent
            // from here on.
            intent = Intent(Intent.ACTION_SEND)
            // The message/rfc822 type limits the matching apps to email clients.
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.support_caltabex_com)))
            // If no app can send mail, the exception is swallowed and the tap does nothing.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No app available to handle sending mail
            }
        }

        findViewById<ImageView>(R.id.activity_user_support_back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.support_contact_phone).setOnClickListener {
            // ACTION_DIAL only fills in the number in the dialer; the user still places the call.
            val callIntent = Intent(Intent.ACTION_DIAL, Uri.fromParts(
                "tel", getString(R.string.support_phone), null)
            )
            startActivity(callIntent)
        }

    }
}
