/*
 * Shows one recipe row with a checkbox in an edit list. Tapping the row flips the checkbox and
 * reports the recipe with the new state to the listener. The click handler reads the recipe stored
 * by bind, so taps report nothing until bind has run. Because rows are recycled, bind resets the
 * checkbox from the caller's selection each time.
 */
package com.caltabex.hint.mealsummary.ui

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.RoundedCornersTransformation
import com.caltabex.hint.log.landing.ui.QuantityPickerButton
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel

import kotlinx.android.extensions.LayoutContainer

class RecipeSuggestionEditViewHolder(parent: ViewGroup, private val listener: MealSummaryEditListener) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(layout, parent, false)
), LayoutContainer {

    /**
     * Null until the first bind. Before that, a tap still toggles the box, but the listener is not
     * called.
     */
    private var recipe: RecipeSuggestionUiModel? = null
    private var foodTitle: String = ""
    private var imageUrl: String = ""
    /**
     * Pixel size of the recipe logo, used as both the width and the height of the rounded-corner
     * transformation.
     */
    private val requiredDimen: Int = itemView.context.resources.getDimensionPixelSize(R.dimen.recipe_logo_dimen)

    override val containerView: View?
        get() = itemView

    init {
        itemView.setOnClickListener {
            // The box is toggled before the listener call, so the state read below is the new one,
            // not the one the user saw.
            itemView.findViewById<CheckBox>(R.id.edit_meal_summary_check_box).toggle()

            recipe?.let {
                listener.onRecipeSelected(it, itemView.findViewById<CheckBox>(R.id.edit_meal_summary_check_box).isChecked)
            }
        }
    }

    @SuppressLint("CheckResult")
    fun bind(recipeSuggestionUiModel: RecipeSuggestionUiModel, isSelected: Boolean) {
        foodTitle = recipeSuggestionUiModel.title
        imageUrl = recipeSuggestionUiModel.imageUrl
        recipe = recipeSuggestionUiModel
        // Set on every bind because a recycled row may still show the previous recipe's checked
        // state.
        itemView.findViewById<CheckBox>(R.id.edit_meal_summary_check_box).isChecked = isSelected
        // Unused views
        itemView.findViewById<QuantityPickerButton>(R.id.recipe_suggestion_quantity_picker_button).visibility = View.GONE
        itemView.findViewById<LinearLayout>(R.id.recipe_suggestion_edit_container).visibility = View.GONE
        // Set Views
        itemView.findViewById<TextView>(R.id.recipe_suggestion_title).text = recipeSuggestionUiModel.title
        itemView.findViewById<TextView>(R.id.recipe_suggestion_details).text = recipeSuggestionUiModel.details
        // The same default icon is used as the placeholder while loading and as the fallback when
        // the model is null. The square is cropped with a corner radius of 10 and a margin of 0.
        Glide.with(itemView.context).load(recipeSuggestionUiModel.imageUrl).apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(requiredDimen, requiredDimen, 10, 0))).placeholder(
            R.drawable.ic_default_menu_item_icon
        ).fallback(R.drawable.ic_default_menu_item_icon).into(itemView.findViewById<ImageView>(R.id.recipe_suggestion_image))
    }

    companion object {
        @LayoutRes
        private val layout: Int = R.layout.edit_recipe_meal_summary_layout

        /**
         * Points to the same layout resource as the private field and is exposed so that adapters
         * can use it as this row's view type.
         */
        @LayoutRes
        @JvmField
        val type: Int = R.layout.edit_recipe_meal_summary_layout

        fun manufacture(parent: ViewGroup, listener: MealSummaryEditListener) = RecipeSuggestionEditViewHolder(parent, listener)
    }
}
