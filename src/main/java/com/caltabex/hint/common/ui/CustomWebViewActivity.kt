/*
 * Shows one URL in a full-screen WebView, with the given title and a close button that finishes
 * the activity. launchActivity packs the URL and title into intent extras, and onCreate reads them
 * back with the same keys. JavaScript and DOM storage are turned on for the page.
 */
package com.caltabex.hint.common.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.caltabex.hint.R

/**
 * Shows one web page full screen under its title, with a close button.
 */
class CustomWebViewActivity : AppCompatActivity() {

    companion object {
        /**
         * These keys are private to this class, so launchActivity is the only way the extras get
         * set.
         */
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"

        /**
         * The URL and title travel as string extras. Any Context can start the activity this way.
         */
        fun launchActivity(context: Context, url: String, title: String) {
            val intent = Intent(context, CustomWebViewActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            intent.putExtra(EXTRA_TITLE, title)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_web_view)
        // A missing title extra shows an empty title instead of throwing.
        findViewById<TextView>(R.id.custom_web_view_title).text = intent.getStringExtra(EXTRA_TITLE) ?: ""
        findViewById<ImageView>(R.id.custom_web_view_close).setOnClickListener {
            finish()
        }
        val webView = findViewById<WebView>(R.id.custom_web_view)
        // Links open inside this view rather than in an outside browser.
        webView.webViewClient = WebViewClient()
        // JavaScript and DOM storage are enabled together, so pages that script or use web storage
        // run in this view.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.loadUrl(intent.getStringExtra(EXTRA_URL) ?: "")
    }
}
