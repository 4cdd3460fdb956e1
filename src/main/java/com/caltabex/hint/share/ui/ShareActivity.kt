/*
 * Opens the system share sheet with a link to this app's store page and finishes at once. The link
 * is built from the running app's package name.
 */
package com.caltabex.hint.share.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Hands the app's store link to the system share sheet and finishes at once.
 */
class ShareActivity : AppCompatActivity() {

    companion object {
        /**
         * The activity needs no extras, because the link is built from the app's own package name.
         */
        fun launchActivity(context: Context) {
            context.startActivity(Intent(context, ShareActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // packageName is the running application's id, so each build shares a link to its own
            // store entry.
            putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=$packageName")
        }
        // The null title makes the system chooser show its default heading.
        startActivity(Intent.createChooser(sendIntent, null))
        // Finishing right away means back from the chooser returns to the screen that launched
        // this one.
        finish()
    }
}
