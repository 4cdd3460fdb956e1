/*
 * Forwards an incoming ACTION_VIEW link to SplashScreen with the same URI, so the usual startup
 * checks run before the link is opened.
 */
package com.caltabex.hint.splash

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class DeepLinkActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val action: String? = intent?.action
        val data: Uri? = intent?.data
        if (data != null && Intent.ACTION_VIEW == action) {
            val intent = Intent(this,SplashScreen::class.java)
            intent.data = data
            startActivity(intent)
        }
        // Reached on both paths, so this screen never stays open.
        finish()
    }
}
