/*
 * Full-screen host for the plans market fragment that closes itself once a purchase completes.
 * onCreate registers a local broadcast receiver for the two purchase-complete actions and then
 * shows the market. onDestroy unregisters the receiver, so broadcasts are heard only between those
 * two calls.
 */
package com.caltabex.hint.home.dashboard.ui.plans

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.ui.plans.market.PlansMarketFragment

class InstantPlansActivity: AppCompatActivity() {

    companion object {
        fun launchActivity(context: Context) {
            context.startActivity(Intent(context, InstantPlansActivity::class.java))
        }
    }

    private val purchaseCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("InstantPlansActivity", "onReceive: ${intent.action}")
            // Both purchase actions end the activity the same way, with its exit transition. The
            // filter admits only these two, so the else branch runs only if more actions are added
            // to the filter.
            when (intent.action) {
                "PURCHASE_COMPLETE_GO_TO_ACTIVE_PLAN", "PURCHASE_COMPLETE_GO_TO_PLANS_TAB" -> {
                    finishAfterTransition()
                }
                else -> {
                    Log.d("InstantPlansActivity", "received unsupported action: ${intent.action}")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.acitivity_instant_plans)
        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseCompleteReceiver, IntentFilter().apply {
            addAction("PURCHASE_COMPLETE_GO_TO_ACTIVE_PLAN")
            addAction("PURCHASE_COMPLETE_GO_TO_PLANS_TAB")
        })
        findViewById<ImageView>(R.id.activity_instant_plans_back).setOnClickListener {
            onBackPressed()
        }
        // This also runs when the activity is recreated, so replace swaps the fragment restored by
        // the manager for a fresh market instance.
        presentPlansMarket()
    }

    private fun presentPlansMarket() {
        this.supportFragmentManager
            .beginTransaction()
            .replace(R.id.instant_plans_container, PlansMarketFragment.newInstance())
            .commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the registration in onCreate. The receiver is an inner object that refers to
        // this activity, so leaving it registered would keep the destroyed activity reachable.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseCompleteReceiver)
    }

}
