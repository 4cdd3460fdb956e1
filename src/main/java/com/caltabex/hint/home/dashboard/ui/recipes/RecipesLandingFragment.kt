/*
 * Hosts the three-tab recipes screen: a ViewPager2 filled by RecipesLandingPagerAdapter and linked
 * to a TabLayout by TabLayoutMediator, plus an animated add-recipe button. tabLabels is shared by
 * the adapter (page count), the mediator (tab text) and the page-change callback (tracked label),
 * so its order must match the adapter's positions. A tab asked for through selectTab before the
 * pager is ready is parked in pendingTabPosition and applied in a post at the end of
 * onViewCreated. addButtonVisible tracks the button so hide and show only animate on a real
 * change.
 */
package com.caltabex.hint.home.dashboard.ui.recipes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.home.dashboard.ui.recipes.create.CreateRecipeActivity
import com.caltabex.hint.tracking.TrackingEventParamKey
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.android.synthetic.main.fragment_recipes_landing.*

class RecipesLandingFragment : Fragment() {


    // Tab index asked for before the pager had an adapter; when it is null, the post in
    // onViewCreated falls back to tab 0.
    private var pendingTabPosition: Int? = null
    // Rebuilt in onViewCreated; entries are read by position, e.g. position 1 gives "Favorites"
    // for both the tab text and the tracked event.
    private val tabLabels = ArrayList<String>()
    // Reset to true in onViewCreated because the button is made visible there.
    private var addButtonVisible: Boolean = true

    // Example: selectTab(2) before the view exists stores 2; after onViewCreated the posted block
    // calls selectTab(2) again, now with an adapter set, so currentItem becomes 2.
    fun selectTab(position: Int)
    {
        // Save pending tab position if adapter not ready
        if (view == null || fragment_recipes_landing_view_pager.adapter == null) {
            pendingTabPosition = position
        }
        else
        {
            fragment_recipes_landing_view_pager.currentItem = position
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_recipes_landing, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Cleared first so that creating the view again on the same fragment instance does not
        // leave six labels.
        tabLabels.clear()
        tabLabels.add("General")
        tabLabels.add("Favorites")
        tabLabels.add("My Recipes")

        // Setup ViewPager2 and Tabs
        if (fragment_recipes_landing_view_pager.adapter == null)
        {
            // The default limit leaves keeping neighbouring pages to RecyclerView's own caching.
            fragment_recipes_landing_view_pager.offscreenPageLimit = ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT

            val adapter = RecipesLandingPagerAdapter(this)
            adapter.setTabs(tabLabels)

            fragment_recipes_landing_view_pager.adapter = adapter
            // Swiping is off, so pages change only through the tabs or selectTab.
            fragment_recipes_landing_view_pager.isUserInputEnabled = false

            // Set up ViewPager2 page change callback for tab selection tracking
            fragment_recipes_landing_view_pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Fires for every selection, including the one made by the posted selectTab at
                    // the end of onViewCreated.
                    CommonEventsTracker.logCustomEvent(requireContext(), "recipes_tab_selected", mapOf(
                        TrackingEventParamKey.RECIPES_TAB_TYPE.value to tabLabels[position]
                    ))

                }
            })

            // TabLayoutMediator needs the pager's adapter set before attach(), which is why this
            // comes after the adapter assignment.
            TabLayoutMediator(fragment_recipes_landing_tab_layout, fragment_recipes_landing_view_pager) { tab, position ->
                tab.text = tabLabels[position]
            }.attach()
        }
        else
        {
            // Pager already has an adapter: labels are copied again and a full refresh follows;
            // the callback and mediator are not set up again here.
            val adapter = fragment_recipes_landing_view_pager.adapter as RecipesLandingPagerAdapter
            adapter.setTabs(tabLabels)

            val pagerAdapter = fragment_recipes_landing_view_pager.adapter as RecipesLandingPagerAdapter
            pagerAdapter.notifyDataSetChanged()
        }

        // Reset on each view creation, so the button starts shown whatever state hide/show left it
        // in.
        fragment_recipes_landing_add_recipe_button_container.visibility = View.VISIBLE
        addButtonVisible = true

        // Start "invisible" for animation
        fragment_recipes_landing_add_recipe_button_container.alpha = 0f
        fragment_recipes_landing_add_recipe_button_container.scaleX = 0.8f
        fragment_recipes_landing_add_recipe_button_container.scaleY = 0.8f

        // Animate to visible after layout
        fragment_recipes_landing_add_recipe_button_container.post {
            // Runs after the pending layout so the 300 ms fade and scale start from the 0 alpha
            // and 0.8 scale set above.
            fragment_recipes_landing_add_recipe_button_container.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(300)
                .start()
        }

        // Add recipe button
        fragment_recipes_landing_add_recipe_button.setOnClickListener {
            CommonEventsTracker.logCustomEvent(requireContext(), "add_recipe_button_clicked", mapOf())
            CreateRecipeActivity.launchActivity(requireContext())
        }

        // Posted so it runs after the pager is laid out; unless a tab is pending, recreating the
        // view always returns to the first tab.
        fragment_recipes_landing_view_pager.post {
            pendingTabPosition?.let {
                selectTab(it)
                pendingTabPosition = null
            } ?: selectTab(0) // default to first tab
        }

    }

    companion object {
        /**
         * Takes no arguments; the tab to show is chosen later through selectTab.
         */
        fun newInstance(): RecipesLandingFragment {
            return RecipesLandingFragment()
        }
    }


    // Flag flips before the fade starts, so repeated calls during the 200 ms animation do nothing;
    // GONE at the end removes the button from layout. Reads views through synthetic properties, so
    // the fragment's view must exist.
    fun hideAddRecipeButton() {
        if (addButtonVisible) {
            addButtonVisible = false
            fragment_recipes_landing_add_recipe_button_container.animate()
                .alpha(0f)
                .setDuration(200)
                .withEndAction {
                    fragment_recipes_landing_add_recipe_button_container.visibility = View.GONE
                    fragment_recipes_landing_add_recipe_button_container.translationY = 0f
                }
                .start()
        }
    }

    // Alpha is set to 0 before VISIBLE so the 200 ms fade starts from transparent rather than
    // flashing fully shown.
    fun showAddRecipeButton() {
        if (!addButtonVisible) {
            addButtonVisible = true
            fragment_recipes_landing_add_recipe_button_container.alpha = 0f
            fragment_recipes_landing_add_recipe_button_container.visibility = View.VISIBLE
            fragment_recipes_landing_add_recipe_button_container.translationY = 0.8f
            fragment_recipes_landing_add_recipe_button_container.animate()
                .alpha(1f)
                .setDuration(200)
                .start()
        }
    }



}
