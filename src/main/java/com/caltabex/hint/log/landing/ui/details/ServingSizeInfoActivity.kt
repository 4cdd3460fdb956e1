package com.caltabex.hint.log.landing.ui.details

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.caltabex.hint.R

/**
 * Explains what a serving size means; the close button returns to the caller.
 */
class ServingSizeInfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_serving_size_info)
        findViewById<ImageView>(R.id.serving_size_info_close).setOnClickListener {
            finish()
        }
    }
}
