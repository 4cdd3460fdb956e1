/*
 * Lists every Firebase Remote Config parameter in a RecyclerView, handing the map from
 * FirebaseRemoteConfig's all property to RemoteConfigAdapter. The map is read once in onCreate,
 * and nothing here reads it again while the screen stays open.
 */
package com.caltabex.hint.user.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.user.ui.onboarding.RemoteConfigAdapter
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Display remote config values.
 */
class RemoteConfigActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_remoteconfig)
        setSupportActionBar(findViewById(R.id.activity_user_account_tool_bar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false);
            setHomeButtonEnabled(false);
            setDisplayShowTitleEnabled(false);
        }

        // Keys map to FirebaseRemoteConfigValue entries. No fetch or activate is started here, so
        // only values already active or set as defaults appear.
        val all = FirebaseRemoteConfig.getInstance().all

        val remoteConfigAdapter = RemoteConfigAdapter(this, all)

        findViewById<RecyclerView>(R.id.remoteconfiglistview).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.remoteconfiglistview).adapter = remoteConfigAdapter

        val userProfileBack: ImageView = findViewById(R.id.activity_remote_config_back)
        userProfileBack.setOnClickListener {
            onBackPressed()
        }
    }

    companion object {

        /**
         * Starts the screen with no extras, since all data comes from the Remote Config singleton.
         */
        fun launchActivity(context: Context) {
            val intent = Intent(context, RemoteConfigActivity::class.java)
            context.startActivity(intent)
        }
    }
}
