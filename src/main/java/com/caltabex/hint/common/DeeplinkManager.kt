/*
 * Turns a deep-link URI into navigation. The URI comes from a string extra when one is present,
 * otherwise from the intent's data. Its host picks the target screen, and the query parameters id,
 * name, unit and size fill in that screen's arguments. Most targets launch inside
 * clickedView.post, so they start after the view's pending UI-thread work.
 */
package com.caltabex.hint.common

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.caltabex.hint.dietsummary.ui.DietSummaryActivity
import com.caltabex.hint.home.dashboard.ui.plans.market.PlanDetailsActivity
import com.caltabex.hint.home.ui.INavigateToTabListener
import com.caltabex.hint.log.landing.ui.LogLandingActivity
import com.caltabex.hint.log.landing.ui.details.FoodDetailsActivity
import com.caltabex.hint.log.landing.ui.details.model.FoodDetailsCartModel
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel
import com.caltabex.hint.user.ui.goals.UserGoalsActivity

object DeeplinkManager {

	const val DEEP_LINK_URI = "deep_link"

	private const val COMMONLY_EATEN_IDENTIFIER = "recipe"
	private const val PLAN_IDENTIFIER = "plan"
	private const val GOALS_IDENTIFIER = "goals"
	private const val STORE_PLANS_IDENTIFIER = "store"
	private const val FEATURED_MENU_IDENTIFIER = "recipe-categories"
	private const val DIET_SUMMARY_IDENTIFIER = "diet-summary"
	private const val PLANS_TAG = "Plans_Fragment_Tag"

	/**
	 * Returns false for a null intent, a missing URI or host, or an unknown host. For example, a
	 * URI with host "plan" and query "id=42&name=Keto" opens plan details with id "42" and name
	 * "Keto".
	 */
	fun handleDeepLinks(
		intent: Intent?,
		activity: Activity,
		clickedView: View
	): Boolean {
		// The extra takes priority over the intent's own data URI.
		val deepLinkUri = if (intent != null && intent.hasExtra(DEEP_LINK_URI)) {
			Uri.parse(intent.getStringExtra(DEEP_LINK_URI))
		} else {
			intent?.data
		}
		val host = deepLinkUri?.host
		var handled = false

		if (deepLinkUri != null && host != null) {
			handled = true
			when (host) {
				COMMONLY_EATEN_IDENTIFIER -> {
					clickedView.post {
						// Missing parameters become empty strings, and a size that is absent or
						// not a number, such as "abc", becomes 0f.
						val foodDetails = FoodDetailsCartModel(
							RecipeSuggestionUiModel(
								deepLinkUri.getQueryParameter("name") ?: "",
								"",
								"",
								deepLinkUri.getQueryParameter("id") ?: "",
								deepLinkUri.getQueryParameter("unit") ?: "",
								false,
								deepLinkUri.getQueryParameter("size")?.toFloatOrNull()
									?: 0f,
							),
							null,
						)
						FoodDetailsActivity.launchFoodDetails(activity, foodDetails, clickedView)
					}
				}

				PLAN_IDENTIFIER -> {
					clickedView.post {
						PlanDetailsActivity.launchPlanDetails(
							activity,
							clickedView,
							deepLinkUri.getQueryParameter("id") ?: "",
							"",
							deepLinkUri.getQueryParameter("name") ?: "",
							"",
							null,
						)
					}
				}

				GOALS_IDENTIFIER -> {
					// Only here does the result depend on post, which returns false when the
					// launch could not be queued on the view.
					handled = clickedView.post { UserGoalsActivity.launchActivity(activity) }
				}

				// Runs directly without post. If the activity does not implement
				// INavigateToTabListener, nothing happens, yet the result stays true.
				STORE_PLANS_IDENTIFIER -> {
					(activity as? INavigateToTabListener)?.navigateToTab(PLANS_TAG)
				}

				FEATURED_MENU_IDENTIFIER -> {
					clickedView.post {
						LogLandingActivity.launchActivity(
							activity,
							MealType.MEAL_TYPE_FEATURED,
							deepLinkUri.getQueryParameter("name") ?: ""
						)
					}
				}

				DIET_SUMMARY_IDENTIFIER -> {
					clickedView.post {
						activity.startActivity(Intent(activity, DietSummaryActivity::class.java))
					}
				}

				else -> {
					handled = false
				}
			}
		}
		return handled
	}
}
