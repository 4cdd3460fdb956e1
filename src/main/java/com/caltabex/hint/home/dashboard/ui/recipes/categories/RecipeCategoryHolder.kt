/*
 * Shows one recipe suggestion as a row in a recycler list, and turns a tap on the row into a
 * tracking event plus a details callback. bind copies fields from the model into the holder and
 * fills the title, subtitle, calories and image views. The click listener, set once in init, reads
 * those copied fields when the tap happens, so a recycled holder reports the recipe it was last
 * bound to.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.categories

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.FeaturedRecipesTracker
import com.caltabex.hint.log.suggestions.SuggestionDetailsClickedListener
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel
import com.google.android.material.imageview.ShapeableImageView
import com.skydoves.transformationlayout.TransformationLayout
import kotlinx.android.extensions.LayoutContainer

/**
 * The listener may be null; a tap is then still tracked but opens nothing.
 */
class RecipeCategoryHolder(parent: ViewGroup, private val listener: SuggestionDetailsClickedListener?) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)),
    LayoutContainer {

    override val containerView: View
        get() = itemView

    /**
     * Empty when the model has no list image URL, and passed in that form to the details callback.
     */
    private var imageUrl: String = ""
    /**
     * Stays null until the first bind, so a tap before binding does nothing at all.
     */
    private var model: RecipeSuggestionUiModel? = null
    private var foodTitle: String = ""
    private var recipe: RecipeSuggestionUiModel? = null
    /**
     * Empty when the model has no category, and sent to the tracker in that form.
     */
    private var categoryTag: String = ""
    fun bind(model: RecipeSuggestionUiModel) {
        this.foodTitle = model.title
        this.imageUrl = model.listViewImageUrl ?: ""
        this.recipe = model
        this.categoryTag = model.category ?: ""
        this.model = model
        containerView.findViewById<TextView>(R.id.recipeCategorySubtitle).text =
            model.displayInitialDetails
        containerView.findViewById<TextView>(R.id.recipeCategoryTitle).text = model.title
        containerView.findViewById<TextView>(R.id.recipeCategoryCalories).text = model.calories

        // Loads the model's nullable URL rather than imageUrl, so a null URL shows the fallback
        // drawable instead of an empty string request.
        Glide
            .with(containerView.context)
            .load(model.listViewImageUrl)
            .fallback(R.drawable.ic_default_menu_item_icon)
            .fitCenter()
            .centerCrop()
            .into(containerView.findViewById<ShapeableImageView>(R.id.recipeCategoryImage))

    }

    init {
        // Set once per holder rather than in bind, so the handler always sees whichever model was
        // bound last.
        itemView.setOnClickListener {
            model?.let {
                FeaturedRecipesTracker.trackRecipeTabFeaturedRecipeClicked(
                    context = itemView.context, categoryTag = categoryTag,
                    recipeId = it.recipeId
                )
                // Runs after tracking and hands over the row's TransformationLayout together with
                // the cached image URL and title.
                listener?.recipeDetailsClicked(
                    recipeSuggestionUiModel = it, itemView.findViewById<TransformationLayout>(R.id.transformationLayout),
                    imageUrl, foodTitle
                )
            }
        }
    }

    companion object {
        /**
         * Exposes the same layout id that the private layout value uses for inflation.
         */
        val type = R.layout.layout_recipe_category
        private val layout = R.layout.layout_recipe_category
    }
}
