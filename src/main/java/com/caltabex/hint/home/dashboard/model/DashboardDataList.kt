/*
 * Turns one server DashboardData response into the ordered list of dashboard items a home screen
 * renders. build() goes through a fixed list of section keys, and addSection() sends each key to a
 * helper that appends header and content items to one shared ArrayList. Sections whose data is
 * null or empty add nothing, so the list can be shorter than the key list. The overview helper
 * also writes the calorie current/goal text back onto the DashboardDataList, so those two fields
 * hold real values only once build() has run. Most text is built as spannables that color and size
 * the parts around the "/" separator and the "kcal" unit.
 */
package com.caltabex.hint.home.dashboard.model

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan

import androidx.core.content.ContextCompat

import com.caltabex.hint.R
import com.caltabex.hint.common.Hint
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.home.dashboard.server.model.DashboardData
import com.caltabex.hint.home.dashboard.ui.articles.ArticlesItem
import com.caltabex.hint.home.dashboard.ui.articles.ArticlesSection
import com.caltabex.hint.home.dashboard.ui.calories.CaloriesSection
import com.caltabex.hint.home.dashboard.ui.common.SectionHeader
import com.caltabex.hint.home.dashboard.ui.explore.ExploreMoreButtonItem
import com.caltabex.hint.home.dashboard.ui.featured.FeaturedRecipes
import com.caltabex.hint.home.dashboard.ui.promoBanner.PromoBannerListItem
import com.caltabex.hint.home.dashboard.ui.promoBanner.PromoBannerSection
import com.caltabex.hint.home.dashboard.ui.quickActions.QuickActionListItem
import com.caltabex.hint.home.dashboard.ui.quickActions.QuickActionSection
import com.caltabex.hint.home.dashboard.ui.quickActions.QuickActionsFactory
import com.caltabex.hint.home.dashboard.ui.today.TodayInfoSection
import com.caltabex.hint.home.dashboard.ui.usersection.UserInfoSection
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager

import java.util.Calendar

/**
 * Holds the rendered item list plus the calorie summary that the overview section stores for
 * callers to read after build().
 */
class DashboardDataList(val items: ArrayList<IDashboardItem>) {
    /**
     * Filled by addUserTodaySection with the same spannable passed to TodayInfoSection; it stays
     * empty if the overview section is not built.
     */
    var currentGoalSpannable: CharSequence = ""
    /**
     * Raw calorie goal through Float.toString, so a goal of 2000 becomes "2000.0"; it is empty
     * when the goal is null.
     */
    var currentGoalString: String = ""

    /**
     * Section keys are matched as plain strings in addSection, so a key in sectionList without a
     * matching branch adds nothing.
     */
    companion object {
        private const val SECTION_GREETINGS = "greetings"
        private const val SECTION_CALORIES = "calories"
        private const val SECTION_OVERVIEW = "overview"
        private const val SECTION_QUICK_ACTIONS = "quickActions"
        private const val SECTION_PROMO_BANNER = "promotionBanners"
        private const val SECTION_FEATURED_RECIPES = "featuredRecipes"
        private const val SECTION_BLOGS = "blogs"
        private const val SECTION_EXPLORE_MORE = "exploreMore"

        /**
         * Assembles the whole dashboard in one pass; the result wraps the same ArrayList the
         * helpers append to, so items appear in the order the sections run.
         */
        fun build(data: DashboardData): DashboardDataList {
            val items = ArrayList<IDashboardItem>()
            val dashboardDataDetails = DashboardDataList(items)

            // Replaces any quick actions in the passed data with locally built ones, changing the
            // caller's object, before the quick-actions section reads them.
            data.quickActions = QuickActionsFactory.makeQuickActions()

            // The order of this list is the top-to-bottom order of the screen; SECTION_CALORIES is
            // not in it, so addUserCaloriesSection is not reached from build().
            val sectionList = listOf(
                    SECTION_GREETINGS, SECTION_OVERVIEW, SECTION_QUICK_ACTIONS, SECTION_PROMO_BANNER, SECTION_FEATURED_RECIPES,
                    SECTION_BLOGS, SECTION_EXPLORE_MORE
            )

            // Each section both reads data and mutates items; the overview section also writes
            // into dashboardDataDetails.
            sectionList.forEach { addSection(it, items, data, dashboardDataDetails) }

            return dashboardDataDetails
        }

        private fun addSection(section: String, items: ArrayList<IDashboardItem>, dashboardData: DashboardData, dashboardDataList: DashboardDataList) {
            // There is no else branch, so an unrecognized key is skipped silently.
            when (section) {
                SECTION_QUICK_ACTIONS -> addQuickActions(items, dashboardData)
                SECTION_EXPLORE_MORE -> addExploreMore(items, dashboardData)
                SECTION_CALORIES -> addUserCaloriesSection(items, dashboardData)
                SECTION_BLOGS -> addArticlesSection(items, dashboardData)
                SECTION_OVERVIEW -> addUserTodaySection(items, dashboardData, dashboardDataList)
                SECTION_FEATURED_RECIPES -> addFeaturedRecipes(items, dashboardData)
                SECTION_PROMO_BANNER -> addBannerSection(items, dashboardData)
                SECTION_GREETINGS -> {
                    // A null title still yields "!", for example a title of "Good morning" becomes
                    // "Good morning!" and a missing title becomes just "!".
                    val title = (dashboardData.greetings?.title ?: "") + "!"
                    // A non-empty remote-config override wins over the server subtitle; the
                    // override getter is called a second time to supply that value.
                    val subtitle = if (FirebaseRemoteConfigManager.getDashboardGreetingsOverride().isEmpty()) dashboardData.greetings?.subtitle ?: ""
                    else FirebaseRemoteConfigManager.getDashboardGreetingsOverride()
                    // The user image URL comes from preferences with a null default, so
                    // UserInfoSection can receive null when none is stored.
                    items.add(UserInfoSection(Preferences.getPrefString(Hint.applicationContext, "USER_IMAGE_URL", null), title, subtitle))
                }
            }
        }

        private fun addExploreMore(items: ArrayList<IDashboardItem>, dashboardData: DashboardData) {
            val btnText = Hint.applicationContext.getString(R.string.explore_more_button_text)
            items.add(ExploreMoreButtonItem(btnText))
        }

        private fun addQuickActions(items: ArrayList<IDashboardItem>, dashboardData: DashboardData) {
            // The header is added before the emptiness check, so it is shown even when no quick
            // actions exist.
            items.add(SectionHeader(Hint.applicationContext.getString(R.string.quick_actions_section_header)))
            val quickActionListItems: ArrayList<QuickActionListItem> = ArrayList()
            dashboardData.quickActions?.forEach {
                // Null entries still produce an item, with an empty title and icon and a null
                // type.
                quickActionListItems.add(QuickActionListItem(it?.title ?: "", it?.icon ?: "", it?.type))
            }
            if (quickActionListItems.isNotEmpty()) {
                items.add(QuickActionSection(quickActionListItems))
            }
        }

        private fun addFeaturedRecipes(items: ArrayList<IDashboardItem>, dashboardData: DashboardData) {
            // A remote-config flag gates the section; when it is off, no featured recipes are
            // added even if the server sent them.
            if (FirebaseRemoteConfigManager.getHomePageFeaturedRecipesEnabled()) {
                val tempRecipeItemList = ArrayList<RecipeSuggestionUiModel>()
                // Flattens every non-null category into one list, so all categories end up in a
                // single FeaturedRecipes item.
                dashboardData.featuredRecipes?.filterNotNull()?.forEach { recipeCategory -> tempRecipeItemList.addAll(FeaturedRecipes.build(recipeCategory)) }
                if (tempRecipeItemList.isNotEmpty()) {
                    items.add(FeaturedRecipes(tempRecipeItemList, false))
                }
            }
        }

        private fun addArticlesSection(items: ArrayList<IDashboardItem>, dashboardData: DashboardData) {
            // Each non-null blog group becomes its own header and article row, so several groups
            // produce several pairs of items.
            dashboardData.blogs?.filterNotNull()?.forEach { blogs ->
                val articles = ArrayList<ArticlesItem>()
                // Shuffles before taking 4, so every build shows up to four random articles from
                // the group, and a group with 10 articles shows a different four each time.
                blogs.items?.filterNotNull()?.shuffled()?.take(4)?.forEach { blog ->
                    articles.add(ArticlesItem(blog.title ?: "", blog.subtitle ?: "", blog.imageUrl ?: "", blog.url ?: ""))
                }
                // Groups with no non-null articles add neither header nor section.
                if (articles.isNotEmpty()) {
                    items.add(
                            SectionHeader(
                                    blogs.title ?: "",
                                    Hint.applicationContext.getString(R.string.view_all)
                            )
                    )
                    items.add(ArticlesSection(articles))
                }
            }
        }

        private fun addBannerSection(items: ArrayList<IDashboardItem>, dashboardData: DashboardData) {
            val bannerListItem: ArrayList<PromoBannerListItem> = ArrayList()
            // Every banner is mapped, with missing text fields and colors replaced by empty
            // strings; the action is passed on unchanged.
            dashboardData.promotionBanners?.forEach { plansPromo ->
                val promoBanner = PromoBannerListItem(
                        plansPromo.title ?: "",
                        plansPromo.subtitle ?: "",
                        plansPromo.pillText ?: "",
                        plansPromo.imageUrl ?: "",
                        plansPromo.textColor ?: "",
                        plansPromo.buttonColor ?: "",
                        plansPromo.action
                )
                bannerListItem.add(promoBanner)
            }
            // The section is added only when at least one banner exists, so a null or empty banner
            // list leaves no trace.
            if (bannerListItem.isNotEmpty()) {
                items.add(PromoBannerSection(bannerListItem))
            }
        }

        private fun addUserCaloriesSection(items: ArrayList<IDashboardItem>, dashboardData: DashboardData) {
            items.add(SectionHeader(Hint.applicationContext.getString(R.string.home_calories_header)))

            // Fixed sample values for the last seven days
            val caloriesByDay: LinkedHashMap<Long, Float> = LinkedHashMap()
            val calendar = Calendar.getInstance()
            // Starts six days back so the seven entries end on today; the LinkedHashMap keeps
            // insertion order, oldest first.
            calendar.add(Calendar.DAY_OF_MONTH, -6)
            caloriesByDay[calendar.timeInMillis] = 800f
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            caloriesByDay[calendar.timeInMillis] = 200f
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            caloriesByDay[calendar.timeInMillis] = 400f
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            caloriesByDay[calendar.timeInMillis] = 1400f
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            caloriesByDay[calendar.timeInMillis] = 900f
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            caloriesByDay[calendar.timeInMillis] = 600f
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            caloriesByDay[calendar.timeInMillis] = 500f

            items.add(CaloriesSection(caloriesByDay))
        }

        /**
         * Adds the "today" header, then builds all the overview text and stores the calorie
         * spannable on dashboardDataList before adding one TodayInfoSection.
         */
        private fun addUserTodaySection(items: ArrayList<IDashboardItem>, dashboardData: DashboardData, dashboardDataList: DashboardDataList) {
            items.add(SectionHeader(Hint.applicationContext.getString(R.string.todays_header)))

            val caloriesGoal = dashboardData.overview?.progress?.calories?.goal ?: 0F
            // Percent of goal; a goal of 0 or less gives 0 instead of dividing. For example, 1500
            // of 2000 gives 75, and 2500 of 2000 gives 125, since the result is not capped.
            val caloriesProgress = if (caloriesGoal <= 0f) 0f else (dashboardData.overview?.progress?.calories?.current ?: 0f) / caloriesGoal * 100f

            val carbohydratesGoal = dashboardData.overview?.progress?.carbohydrates?.goal ?: 0F
            val carbohydratesProgress = if (carbohydratesGoal <= 0f) 0f else (dashboardData.overview?.progress?.carbohydrates?.current ?: 0f) / carbohydratesGoal * 100f

            val fatGoal = dashboardData.overview?.progress?.fat?.goal ?: 0F
            val fatProgress = if (fatGoal <= 0f) 0f else (dashboardData.overview?.progress?.fat?.current ?: 0f) / fatGoal * 100f

            val proteinGoal = dashboardData.overview?.progress?.protein?.goal ?: 0F
            val proteinProgress = if (proteinGoal <= 0f) 0f else (dashboardData.overview?.progress?.protein?.current ?: 0f) / proteinGoal * 100f

            // water
            val waterCurrent = String.format("%.2f", dashboardData.overview?.progress?.water?.current ?: 0F)
            val waterGoal = String.format("%.0f", dashboardData.overview?.progress?.water?.goal ?: 0F)
            // With current 1.5 and goal 8 this gives "1.50/8".
            val waterString = waterCurrent + "/" + waterGoal

            val waterSpannable = SpannableStringBuilder(waterString)

            val waterGrayColor: Int = ContextCompat.getColor(Hint.applicationContext, R.color.text_color_secondary)
            val waterSecondarySpan = ForegroundColorSpan(waterGrayColor)
            // Starts one past the current value, which skips the "/" and grays only the goal; in
            // "1.50/8" the span covers index 5 to the end.
            waterSpannable.setSpan(waterSecondarySpan, waterCurrent.length + 1, waterSpannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            val waterSpanSizeDeltaPx = Hint.applicationContext.resources.getDimensionPixelSize(R.dimen.text_size_default_1)
            val waterGoalSpanSizePx = AbsoluteSizeSpan(waterSpanSizeDeltaPx)
            // Resizes only the goal digits by counting back waterGoal.length from the end; in
            // "1.50/8" that is the last character.
            waterSpannable.setSpan(waterGoalSpanSizePx, waterSpannable.length - waterGoal.length, waterSpannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            // workout
            val workoutCurrent = String.format("%.0f", dashboardData.overview?.progress?.workout?.current ?: 0F)
            val workoutGoal = String.format("%.0f", dashboardData.overview?.progress?.workout?.goal ?: 0F)
            val workoutString = workoutCurrent + "/" + workoutGoal

            val workoutSpannable = SpannableStringBuilder(workoutString)

            val workoutGrayColor: Int = ContextCompat.getColor(Hint.applicationContext, R.color.text_color_secondary)
            val workoutSecondarySpan = ForegroundColorSpan(workoutGrayColor)
            // The same layout as water: the "/" stays in the default color and only the goal after
            // it is gray.
            workoutSpannable.setSpan(workoutSecondarySpan, workoutCurrent.length + 1, workoutSpannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            val workoutSpanSizeDeltaPx = Hint.applicationContext.resources.getDimensionPixelSize(R.dimen.text_size_default_1)
            val workoutSpanSizePx = AbsoluteSizeSpan(workoutSpanSizeDeltaPx)
            workoutSpannable.setSpan(workoutSpanSizePx, workoutSpannable.length - workoutGoal.length, workoutSpannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            // breakfast
            val breakfastValue = String.format("%.0f", dashboardData.overview?.meals?.breakfast ?: 0F)
            // With breakfast at 350 this gives "350 kcal"; the unit always follows one space.
            val breakfast = breakfastValue + " kcal"
            val breakfastSpannable = SpannableStringBuilder(breakfast)

            val breakfastGrayColor: Int = ContextCompat.getColor(Hint.applicationContext, R.color.text_color_secondary)
            val breakfastSecondarySpan = ForegroundColorSpan(breakfastGrayColor)
            // Starts after the value and its space, so only "kcal" is gray; in "350 kcal" that is
            // index 4 to 8.
            breakfastSpannable.setSpan(breakfastSecondarySpan, breakfastValue.length + 1, breakfastSpannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            val breakfastSpanSizeDeltaPx = Hint.applicationContext.resources.getDimensionPixelSize(R.dimen.text_size_default)
            val breakfastSpanSizePx = AbsoluteSizeSpan(breakfastSpanSizeDeltaPx)
            // The fixed 4 is the length of "kcal", so this size span covers exactly the unit.
            breakfastSpannable.setSpan(breakfastSpanSizePx, breakfastSpannable.length - 4, breakfastSpannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            // lunch
            val lunchValue = String.format("%.0f", dashboardData.overview?.meals?.lunch ?: 0F)
            val lunch = lunchValue + " kcal"

            val lunchSpannable = SpannableStringBuilder(lunch)

            val lunchGrayColor: Int = ContextCompat.getColor(Hint.applicationContext, R.color.text_color_secondary)
            val lunchSecondarySpan = ForegroundColorSpan(lunchGrayColor)
            // The same layout as breakfast, with the gray span starting after the space that
            // follows the value.
            lunchSpannable.setSpan(lunchSecondarySpan, lunchValue.length + 1, lunchSpannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            val lunchSpanSizeDeltaPx = Hint.applicationContext.resources.getDimensionPixelSize(R.dimen.text_size_default)
            val lunchSpanSizePx = AbsoluteSizeSpan(lunchSpanSizeDeltaPx)
            lunchSpannable.setSpan(lunchSpanSizePx, lunchSpannable.length - 4, lunchSpannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            // snacks
            val snacksValue = String.format("%.0f", dashboardData.overview?.meals?.snacks ?: 0F)
            val snacks = snacksValue + " kcal"
            val snacksSpannable = SpannableStringBuilder(snacks)
            val snacksGrayColor: Int = ContextCompat.getColor(Hint.applicationContext, R.color.text_color_secondary)
            val snacksSecondarySpan = ForegroundColorSpan(snacksGrayColor)
            // The same value-plus-unit layout: the unit is gray and set to the default text size.
            snacksSpannable.setSpan(snacksSecondarySpan, snacksValue.length + 1, snacksSpannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            val snacksSpanSizeDeltaPx = Hint.applicationContext.resources.getDimensionPixelSize(R.dimen.text_size_default)
            val snacksSpanSizePx = AbsoluteSizeSpan(snacksSpanSizeDeltaPx)
            snacksSpannable.setSpan(snacksSpanSizePx, snacksSpannable.length - 4, snacksSpannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            // dinner
            val dinnerValue = String.format("%.0f", dashboardData.overview?.meals?.dinner ?: 0F)
            val dinner = dinnerValue + " kcal"
            val dinnerSpannable = SpannableStringBuilder(dinner)
            val dinnerGrayColor: Int = ContextCompat.getColor(Hint.applicationContext, R.color.text_color_secondary)
            val dinnerSecondarySpan = ForegroundColorSpan(dinnerGrayColor)
            // The same layout, so all four meal rows share one format.
            dinnerSpannable.setSpan(dinnerSecondarySpan, dinnerValue.length + 1, dinnerSpannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            val spanSizeDeltaPx = Hint.applicationContext.resources.getDimensionPixelSize(R.dimen.text_size_default)
            val dinnerSpanSizePx = AbsoluteSizeSpan(spanSizeDeltaPx)
            dinnerSpannable.setSpan(dinnerSpanSizePx, dinnerSpannable.length - 4, dinnerSpannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            // Only calories pass Color.RED, so only calories turn red when over goal and get the
            // unit on a new line.
            dashboardDataList.currentGoalSpannable = currentToGoalSpannable(dashboardData.overview?.progress?.calories?.current
                    ?: 0F, caloriesGoal, true, Color.RED)
            // Reads the goal again straight from the data rather than from caloriesGoal, so a
            // missing goal gives "" here but 0 in the spannable.
            dashboardDataList.currentGoalString = dashboardData.overview?.progress?.calories?.goal?.toString() ?: ""

            items.add(
                    TodayInfoSection(
                            caloriesProgress,
                            dashboardDataList.currentGoalSpannable,
                            carbohydratesProgress,
                            currentToGoalSpannable(dashboardData.overview?.progress?.carbohydrates?.current
                                    ?: 0F, carbohydratesGoal),
                            fatProgress,
                            currentToGoalSpannable(dashboardData.overview?.progress?.fat?.current
                                    ?: 0F, fatGoal),
                            proteinProgress,
                            currentToGoalSpannable(dashboardData.overview?.progress?.protein?.current
                                    ?: 0F, proteinGoal),
                            waterSpannable, workoutSpannable, breakfastSpannable, lunchSpannable, snacksSpannable, dinnerSpannable
                    )
            )
        }

        /**
         * Builds "current/goal" plus a unit: the current value is colored and optionally enlarged,
         * the goal is gray, and the unit is appended with its own size.
         */
        private fun currentToGoalSpannable(current: Float, goal: Float, isCalories: Boolean = true, overShootColor: Int? = null): SpannableStringBuilder {
            // Rounds to whole numbers, so 1999.6 shows as "2000" while the overshoot test below
            // still compares the raw floats.
            val currentIntValue = String.format("%.0f", current)
            val goalValue = String.format("%.0f", goal)
            val spannableString = currentIntValue + "/" + goalValue

            val spannableStringBuilder = SpannableStringBuilder(spannableString)

            // Red only when current exceeds goal and a color was given; for example, 2100 against
            // 2000 with Color.RED colors "2100" red, but 2000 against 2000 keeps the primary
            // color.
            val valuesColor = if (current > goal && overShootColor != null) overShootColor else ContextCompat.getColor(Hint.applicationContext, R.color.text_color_primary)
            val primarySpan = ForegroundColorSpan(valuesColor)
            spannableStringBuilder.setSpan(primarySpan, 0, currentIntValue.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            if (isCalories) {
                // Enlarges the current value to 1.2 times its size; this is on for every caller
                // because the default is true.
                spannableStringBuilder.setSpan(RelativeSizeSpan(1.2f), 0, currentIntValue.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            val grayColor: Int = ContextCompat.getColor(Hint.applicationContext, R.color.text_color_secondary)
            val secondarySpan = ForegroundColorSpan(grayColor)
            // Grays from just after the "/" to the current end; this runs before the append, so
            // the range covers the goal digits only.
            spannableStringBuilder.setSpan(secondarySpan, currentIntValue.length + 1, spannableStringBuilder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            // The calorie call (non-null overShootColor) puts the unit on its own line; the macro
            // calls keep it on the same line after a space.
            val textToBeAppended = if (overShootColor == null) " kcal" else "\nkcal"
            spannableStringBuilder.append(textToBeAppended)

            val spanSizeDeltaPx = Hint.applicationContext.resources.getDimensionPixelSize(R.dimen.text_size_default)
            val spanSizeSpan = AbsoluteSizeSpan(spanSizeDeltaPx)
            // Sizes only the appended part by counting back its length; with "\nkcal" that is the
            // last five characters, including the line break.
            spannableStringBuilder.setSpan(spanSizeSpan, spannableStringBuilder.length - textToBeAppended.length, spannableStringBuilder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            return spannableStringBuilder
        }
    }
}
