/*
 * Shows the details of one subscription tier that arrives as an intent extra: a hero image, a
 * header purchase card that swaps with a floating one as the app bar collapses, and a list of
 * detail sections loaded through SubscriptionTierDetailsViewModel. onCreate reads the extra, wires
 * the views, observes both view models and then starts the details fetch. When the details arrive,
 * the list adapter is built, and for "pro" tiers the marketplace fetch starts; its results are
 * then pushed into that adapter. Purchase-complete local broadcasts close the screen, with the
 * receiver registered in onCreate and unregistered in onDestroy. The two click callbacks at the
 * end open plan details or overlay the market fragment.
 */
package com.caltabex.hint.home.dashboard.ui.plans.tiers.details

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallPresenter
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallType
import com.caltabex.hint.home.dashboard.ui.plans.market.PlanDetailsActivity
import com.caltabex.hint.home.dashboard.ui.plans.market.PlansMarketFragment
import com.caltabex.hint.home.dashboard.ui.plans.market.PlansMarketPlaceViewModel
import com.caltabex.hint.home.dashboard.ui.plans.market.server.model.IPlanMarketPlaceListener
import com.caltabex.hint.home.dashboard.ui.plans.tiers.ISubscriptionTierItem
import com.caltabex.hint.home.dashboard.ui.plans.tiers.SubscriptionTierItem
import com.caltabex.hint.tracking.TrackingEventParamKey
import com.google.android.material.appbar.AppBarLayout

class SubscriptionTierDetailsActivity : AppCompatActivity(),
    IPlanMarketPlaceListener,
    ISubscriptionTierDetailsListener {

    companion object {
        /**
         * Key under which launchActivity stores the tier item and onCreate reads it back with
         * getParcelableExtra, so both sides must use this same constant.
         */
        const val SUBSCRIPTION_TIER_ITEM = "EXTRA_SUBSCRIPTION_TIER_ITEM"
        /**
         * Used as both the fragment tag and the back-stack entry name for the market fragment
         * added in onViewAllClicked.
         */
        private const val MARKET_TAG = "Market_Fragment_Tag"

        /**
         * Builds an explicit intent for this activity carrying the tier item and starts it from
         * the given context.
         */
        fun launchActivity(context: Context, subscriptionTierItem: SubscriptionTierItem) {
            val subscriptionTierDetailsViewIntent =
                Intent(context, SubscriptionTierDetailsActivity::class.java)
            subscriptionTierDetailsViewIntent.putExtra(
                SubscriptionTierDetailsActivity.SUBSCRIPTION_TIER_ITEM,
                subscriptionTierItem
            )
            context.startActivity(subscriptionTierDetailsViewIntent)
        }
    }

    /**
     * Stays null until the first tier-details response arrives, so the safe calls in the market
     * observer do nothing before then.
     */
    private var adapter: SubscriptionTierDetailsAdapter? = null
    private var viewModel: SubscriptionTierDetailsViewModel? = null
    /**
     * Taken from ViewModelProvider on this activity, so any request for PlansMarketPlaceViewModel
     * from the same provider returns this same instance.
     */
    internal var marketPlaceViewModel: PlansMarketPlaceViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_tier_details)
        val toolbar = findViewById<Toolbar>(R.id.subscription_tier_details_toolbar)

        setSupportActionBar(toolbar)

        val floatingPurchaseView = findViewById<View>(R.id.subscription_tier_details_floating_purchase_view)
        floatingPurchaseView.background = ContextCompat.getDrawable(this, R.drawable.rectangle_border)

        // Either action makes purchaseCompleteReceiver close the screen. Registering here and
        // unregistering in onDestroy limits delivery to the activity's lifetime.
        val filter = IntentFilter().apply {
            addAction("PURCHASE_COMPLETE_GO_TO_PLANS_TAB")
            addAction("PURCHASE_COMPLETE_GO_TO_ACTIVE_PLAN")
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseCompleteReceiver, filter)

        // seekPosition is the collapsed fraction, because verticalOffset runs from 0 (expanded)
        // down to -totalScrollRange. With a range of 600 and an offset of -450 it is 0.75, so the
        // collapsed branch runs. A zero range with a zero offset gives NaN, which fails the
        // comparison and takes the expanded branch.
        findViewById<AppBarLayout>(R.id.activity_subscription_tier_details_app_bar)
            .addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                val seekPosition: Float =
                    if (appBarLayout == null) 0.0f else (-verticalOffset / appBarLayout.totalScrollRange.toFloat())

                // Mostly collapsed: dark status bar icons, dark close icon and the floating purchase view
                if (seekPosition >= 0.7f) {
                    // The light-status-bar flag turns the status bar icons dark. Assigning
                    // systemUiVisibility outright also clears any other UI flags set on the decor
                    // view.
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    findViewById<ImageView>(R.id.subscription_tier_details_close).imageTintList =
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                findViewById<AppBarLayout>(R.id.activity_subscription_tier_details_app_bar).context,
                            R.color.text_color_primary
                            )
                        )
                    // Only one of the header and floating purchase views is visible at a time;
                    // collapsed shows the floating one.
                    findViewById<View>(R.id.subscription_tier_details_header_purchase_view).visibility =
                        View.GONE
                    findViewById<View>(R.id.subscription_tier_details_floating_purchase_view).visibility =
                        View.VISIBLE
                } else {
                    // Resetting to 0 brings back light status bar icons over the expanded image,
                    // matching the white close icon.
                    window.decorView.systemUiVisibility = 0
                    findViewById<ImageView>(R.id.subscription_tier_details_close).imageTintList =
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                findViewById<AppBarLayout>(R.id.activity_subscription_tier_details_app_bar).context,
                                R.color.plain_white
                            )
                        )
                    findViewById<View>(R.id.subscription_tier_details_header_purchase_view).visibility =
                        View.VISIBLE
                    findViewById<View>(R.id.subscription_tier_details_floating_purchase_view).visibility =
                        View.GONE
                }
            })
        // Drawing without layout limits, together with the transparent status bar below, lets the
        // expanded image extend behind the status bar.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        window?.statusBarColor =
            ContextCompat.getColor(this, android.R.color.transparent)
        // If the extra is missing, the whole block below is skipped: no header data, no fetch, no
        // close handler and no tracking event. Only the toolbar, the receiver and the app-bar
        // behaviour stay set up.
        val subscriptionTierItem =
            intent.getParcelableExtra<SubscriptionTierItem?>(SUBSCRIPTION_TIER_ITEM)

        subscriptionTierItem?.also { currentTierItem ->
            val imageView = findViewById<ImageView>(R.id.subscription_tier_details_expandedImage)
            Glide
                .with(this)
                .load(currentTierItem.imageUrl)
                .into(imageView)

            // Both purchase views contain the same child ids, so each lookup is scoped to its
            // container view before searching by id.
            val headerIcon =
                findViewById<View>(R.id.subscription_tier_details_header_purchase_view).findViewById<ImageView>(R.id.planDetailIcon)
            val headerTitle =
                findViewById<View>(R.id.subscription_tier_details_header_purchase_view).findViewById<TextView>(R.id.planDetailTitle)
            val headerTypeDescription =
                findViewById<View>(R.id.subscription_tier_details_header_purchase_view).findViewById<TextView>(R.id.tierTypeDescription)
            val headerOfferDescription =
                findViewById<View>(R.id.subscription_tier_details_header_purchase_view).findViewById<TextView>(R.id.tierOfferDescription)
            val headerSubscribeButton =
                findViewById<View>(R.id.subscription_tier_details_header_purchase_view).findViewById<TextView>(R.id.subscribeButton)

            val floatingIcon =
                findViewById<View>(R.id.subscription_tier_details_floating_purchase_view).findViewById<ImageView>(R.id.planDetailIcon)
            val floatingTitle =
                findViewById<View>(R.id.subscription_tier_details_floating_purchase_view).findViewById<TextView>(R.id.planDetailTitle)
            val floatingTypeDescription =
                findViewById<View>(R.id.subscription_tier_details_floating_purchase_view).findViewById<TextView>(R.id.tierTypeDescription)
            val floatingOfferDescription =
                findViewById<View>(R.id.subscription_tier_details_floating_purchase_view).findViewById<TextView>(R.id.tierOfferDescription)
            val floatingSubscribeButton =
                findViewById<View>(R.id.subscription_tier_details_floating_purchase_view).findViewById<TextView>(R.id.subscribeButton)

            // Only a case-insensitive "premium" maps to Premium; "pro" and any other value fall
            // through to Pro.
            val type =
                if (currentTierItem.type.lowercase() == "premium") {
                    PaywallType.Premium
                } else {
                    PaywallType.Pro
                }

            if (type == PaywallType.Premium) {
                headerIcon.setImageResource(R.drawable.ic_hint_premium_icon)
                floatingIcon.setImageResource(R.drawable.ic_hint_premium_icon)
            } else {
                headerIcon.setImageResource(R.drawable.ic_hint_pro_icon)
                floatingIcon.setImageResource(R.drawable.ic_hint_pro_icon)
            }

            headerTitle.text = currentTierItem.typeTitle
            headerTypeDescription.text = currentTierItem.typeDescription

            // The offer text is derived from the raw type string, not from the PaywallType chosen
            // above.
            Utils.setupOfferDescription(currentTierItem.type, headerOfferDescription)

            floatingTitle.text = currentTierItem.typeTitle
            floatingTypeDescription.text = currentTierItem.typeDescription

            Utils.setupOfferDescription(currentTierItem.type, floatingOfferDescription)

            // Both subscribe buttons open the same paywall with identical arguments, so whichever
            // card is visible behaves the same.
            headerSubscribeButton.setOnClickListener {
                Utils.presentPaywall(this, type, false, PaywallPresenter.TIER_DETAILS)
            }
            floatingSubscribeButton.setOnClickListener {
                Utils.presentPaywall(this, type, false, PaywallPresenter.TIER_DETAILS)
            }

            marketPlaceViewModel = ViewModelProvider(this).get(PlansMarketPlaceViewModel::class.java)
            // Each market emission hands the tier item and the large-display list to the current
            // adapter; emissions that come while the adapter is still null are lost.
            marketPlaceViewModel?.largeDisplayTypeListLiveData?.observe(this, Observer {
                it?.also { planMarketList ->
                    adapter?.tierItem = currentTierItem
                    adapter?.plansMarketLargeDisplayTypeList = planMarketList
                }
            })
            marketPlaceViewModel?.dataListErrorLiveData?.observe(this, Observer { it ->
                // Market errors are ignored on this screen
            })
            // Tier details drive the list; market data is requested only after this response, so
            // the adapter exists by the time market results can arrive.
            viewModel = ViewModelProvider(this).get(SubscriptionTierDetailsViewModel::class.java)
            viewModel?.subscriptionTierDetailsLiveData?.observe(this@SubscriptionTierDetailsActivity, Observer { it ->
                it?.also { tierDetailsRes ->

                    findViewById<ProgressBar>(R.id.subscription_tier_details_loading).visibility =
                        View.GONE

                    // Converts each response entry into a list item, keeping the response order.
                    val realList = mutableListOf<ISubscriptionTierDetailsItem>()
                    tierDetailsRes.tierDetails.forEach { item ->
                        realList.add(SubscriptionSubscriptionTierDetailsItem(item.headline, item.title, item.subTitle, item.description, item.images))
                    }

                    // A fresh adapter is created on every emission and replaces the previous one
                    // on the RecyclerView, so market data set on an earlier adapter is not carried
                    // over.
                    adapter = SubscriptionTierDetailsAdapter(this, this)
                    adapter?.items = realList

                    val recyclerView = findViewById<RecyclerView>(R.id.subscription_tier_details_list)
                    recyclerView.adapter = adapter
                    recyclerView.layoutManager = LinearLayoutManager(this)

                    // Only "pro" tiers request marketplace data, and only when a local user
                    // profile exists. A null gender or diet preference falls back to "MALE" or
                    // "vegetarian".
                    if (currentTierItem.type.lowercase() == "pro") {
                        Preferences.getUserProfileFromLocal(this)?.also { userProfile ->
                            runIfAuthenticated {
                                marketPlaceViewModel?.fetchPlansMarketPlaceData(
                                    it,
                                    userProfile.gender?: "MALE",
                                    userProfile.dietPreference?: "vegetarian",
                                    userProfile.defaultCalories.toString()?: "2000"
                                )
                            }
                        }
                    } else {
                        // Non-pro tiers make no market request.
                        marketPlaceViewModel?.dataListLiveData?.removeObservers(this)
                    }
                }
            })
            // On error the spinner is hidden and the message is shown as a toast, leaving the list
            // without an adapter.
            viewModel?.subscriptionTierDetailsErrorLiveData?.observe(this, Observer { it ->
                it?.also {
                    findViewById<ProgressBar>(R.id.subscription_tier_details_loading).visibility =
                        View.GONE

                    Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                }
            })

            // The spinner is hidden only by the details observer or the error observer above.
            findViewById<ProgressBar>(R.id.subscription_tier_details_loading).visibility =
                View.VISIBLE

            // The value passed into the block is given to the fetch together with the tier's id.
            runIfAuthenticated {
                viewModel?.fetchSubscriptionTierDetails(it, currentTierItem.id)
            }

            // finishAfterTransition lets any shared-element return transition play before the
            // activity closes.
            findViewById<ImageView>(R.id.subscription_tier_details_close).setOnClickListener {
                finishAfterTransition()
            }

            // Logs the view event with the lowercased tier type and the current offer eligibility.
            CommonEventsTracker.logCustomEvent(
                this,
                "subscription_tier_details_viewed",
                mapOf(
                    TrackingEventParamKey.TIER_TYPE.value to currentTierItem.type.lowercase(),
                    TrackingEventParamKey.OFFER_ELIGIBILITY.value to Utils.getOfferEligibilityString()
                )
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the registration in onCreate, so the receiver is never left registered on a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseCompleteReceiver)
    }

    /**
     * Property initializers run at construction, before onCreate, so the same receiver instance is
     * both registered and unregistered even though it is declared below those methods.
     */
    private val purchaseCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("SubscriptionTierDetailsActivity", "onReceive: ${intent.action}")

            // Both purchase-complete actions close this screen; any other action is only logged.
            when (intent.action) {
                "PURCHASE_COMPLETE_GO_TO_PLANS_TAB",
                "PURCHASE_COMPLETE_GO_TO_ACTIVE_PLAN" -> {
                    finishAfterTransition()
                }

                else -> Log.d("SubscriptionTierDetailsActivity", "received unsupported action: ${intent.action}")
            }
        }
    }

    /**
     * Forwards to PlanDetailsActivity. The argument order differs there, with clickedView placed
     * before planId.
     */
    override fun onPlanDetailsClicked(
        planId: String, clickedView: View, imageUrl: String, planTitle: String, planDesc: String, tag: String) {
        PlanDetailsActivity.launchPlanDetails(this, clickedView, planId, imageUrl, planTitle, planDesc, tag)
    }

    /**
     * Does nothing if the layout has no fragment container. Otherwise it shows the container,
     * raises it above its siblings and relayouts the parent, then replaces its content with a new
     * PlansMarketFragment. Adding the transaction to the back stack lets Back remove the fragment
     * again.
     */
    override fun onViewAllClicked() {
        Log.d("SubscriptionTierDetailsActivity", "presentPlansMarketFragment")
        if (findViewById<View?>(R.id.activity_subscription_tier_details_fragment_container) != null) {
            findViewById<FragmentContainerView>(R.id.activity_subscription_tier_details_fragment_container).visibility =
                View.VISIBLE

            findViewById<FragmentContainerView>(R.id.activity_subscription_tier_details_fragment_container).bringToFront()
            (findViewById<FragmentContainerView>(R.id.activity_subscription_tier_details_fragment_container).parent).requestLayout()

            supportFragmentManager
                .beginTransaction()
                .replace(R.id.activity_subscription_tier_details_fragment_container, PlansMarketFragment.newInstance(), MARKET_TAG)
                .addToBackStack(MARKET_TAG)
                .commit()
        }
    }
}
