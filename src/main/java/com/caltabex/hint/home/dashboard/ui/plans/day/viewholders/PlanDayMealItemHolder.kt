/*
 * Shows one recipe suggestion as a card with a title, details and an image loaded through Glide,
 * and reports taps on the card to a listener. Each bind stores the model together with its image
 * URL and title. The click handler set in init passes these on along with the transformation
 * layout view and the model's meal type.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.ui.plans.day.model.PlanDayMealClickListener
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel
import com.google.android.material.imageview.ShapeableImageView

import kotlinx.android.extensions.LayoutContainer

class PlanDayMealItemHolder(parent: ViewGroup, private val planDayMealClickListener: PlanDayMealClickListener) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(
                type,
                parent, false
            )
    ), LayoutContainer {
    private var model: RecipeSuggestionUiModel? = null
    /**
     * Overwritten from the model on each bind before any click can use it.
     */
    private var imageUrl: String? = "null"
    private var foodTitle: String? = ""
    override val containerView: View?
        get() = itemView

    fun bind(model: RecipeSuggestionUiModel) {
        this.model = model

        imageUrl = model.imageUrl
        foodTitle = model.title
        itemView.findViewById<TextView>(R.id.largePromoTitle).setText(model.title)
        itemView.findViewById<TextView>(R.id.largePromoSubtitle).setText(model.details)
        // The default food image shows while loading and when the URL is null.
        Glide.with(itemView.context).load(model.imageUrl)
            .placeholder(R.drawable.default_image_food)
            .fallback(R.drawable.default_image_food).fitCenter()
            .centerCrop()
            .into(itemView.findViewById<ShapeableImageView>(R.id.largePromoImage))
    }

    init {
        itemView.setOnClickListener {
            // Clicks before the first bind do nothing because model is still null.
            model?.run {
                planDayMealClickListener.recipeDetailsClicked(
                    this,
                    itemView.findViewById(R.id.transformationLayout),
                    imageUrl,
                    foodTitle,
                    model?.mealType
                )
            }
        }
    }

    companion object {
        private const val layout = R.layout.layout_plan_day_meal_item
        const val type = layout
    }
}
