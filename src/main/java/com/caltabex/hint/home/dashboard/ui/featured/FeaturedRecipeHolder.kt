/*
 * Shows one featured recipe card in a RecyclerView row and handles its two click targets. bind
 * copies the model's title, image URL and category into fields and onto the card views. The click
 * listeners are set once in init and read those fields when clicked, so a recycled holder acts on
 * whatever model was bound last. A card click opens recipe details through the listener and logs
 * the click. A category click logs it and opens LogLandingActivity for the featured meal type.
 */
package com.caltabex.hint.home.dashboard.ui.featured

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.FeaturedRecipesTracker
import com.caltabex.hint.log.landing.ui.LogLandingActivity
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.suggestions.SuggestionDetailsClickedListener
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel
import com.skydoves.transformationlayout.TransformationLayout
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.layout_featured_recipe.view.*

class FeaturedRecipeHolder(
    parent: ViewGroup,
    private val listener: SuggestionDetailsClickedListener?,
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(layout, parent, false)
), LayoutContainer {

    companion object {

        private const val layout = R.layout.layout_featured_recipe
        /**
         * The view type is the layout resource ID itself.
         */
        const val type = layout
    }

    override val containerView: View
        get() = itemView

    // Null until the first bind, so a card click before then does nothing.
    private var model: RecipeSuggestionUiModel? = null
    private var recipe: RecipeSuggestionUiModel? = null

    /**
     * Passed to the listener when the recipe details are opened
     */
    private var imageUrl: String = ""
    private var foodTitle: String = ""
    // Empty when the model has no category; used both as the tracking tag and as the category
    // passed to the landing screen.
    private var categoryTag: String = ""

    init {
        itemView.setOnClickListener {
            model?.let {
                listener?.recipeDetailsClicked(
                    it,
                    itemView.findViewById<TransformationLayout>(R.id.transformationLayout),
                    imageUrl,
                    foodTitle
                )
                FeaturedRecipesTracker.trackHomeFeaturedRecipeClicked(
                    itemView.context, categoryTag,
                    it.recipeId
                )
            }
        }

        // This listener reads categoryTag without a null check, so before any bind it tracks and
        // launches with an empty category.
        itemView.featuredRecipeCategory.setOnClickListener {
            FeaturedRecipesTracker.trackHomeFeaturedCategoryClicked(itemView.context, categoryTag)
            LogLandingActivity.launchActivity(
                it.context,
                MealType.MEAL_TYPE_FEATURED,
                categoryTag
            )
        }
    }

    fun bind(model: RecipeSuggestionUiModel) {

        foodTitle = model.title
        // A null listViewImageUrl becomes an empty string for the listener.
        imageUrl = model.listViewImageUrl ?: ""
        recipe = model

        categoryTag = model.category ?: ""

        this.model = model
        itemView.featuredRecipeSubtitle.text = model.displayInitialDetails
        itemView.featuredRecipeTitle.text = model.title
        itemView.featuredRecipeCalories.text = model.calories
        itemView.featuredRecipeCategory.text = model.category

        // Glide's fallback drawable is shown when listViewImageUrl is null.
        Glide.with(itemView.context)
            .load(model.listViewImageUrl)
            .fallback(R.drawable.ic_default_menu_item_icon)
            .fitCenter()
            .centerCrop()
            .into(itemView.featuredRecipeImage)
    }
}
