/*
 * Renders one meal suggestion row and forwards the user's actions on it to the two listeners.
 * `bind` copies the meal's id, image URL and title into mutable fields. The click and quantity
 * handlers are registered once in `init` and read those fields when they fire, so a recycled
 * holder reports whichever meal it last bound. Interactions that happen before the first `bind`
 * carry the field defaults.
 */
package com.caltabex.hint.log.suggestions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.RoundedCornersTransformation
import com.caltabex.hint.log.landing.ui.QuantityPickerButton
import com.caltabex.hint.log.suggestions.model.MealSuggestionUiModel

import kotlinx.android.extensions.LayoutContainer

class MealSuggestionViewHolder(
    parent: ViewGroup,
    private val listener: SuggestionClickedListener?,
    private val suggestionDetailsClickedListener: SuggestionDetailsClickedListener?
) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(layout, parent, false)
    ),
    LayoutContainer {

    /**
     * `type` equals the layout resource id, so an adapter can use the layout id itself as this
     * row's view type.
     */
    companion object {
        private val layout = R.layout.suggestions_item_meal_layout
        val type = layout
    }

    /**
     * These three fields are overwritten on every `bind`, and the `init` listeners read them only
     * at event time.
     */
    private var mealId: Long = 0L
    private var imageUrl: String = ""
    private var foodTitle: String = ""

    override val containerView: View
        get() = itemView

    /**
     * One pixel size is passed as both the width and the height of the rounded-corners
     * transformation in `bind`.
     */
    private val requiredDimen = itemView.context.resources.getDimensionPixelSize(R.dimen.recipe_logo_dimen)

    init {
        itemView.setOnClickListener {
            val imageView = itemView.findViewById<ImageView>(R.id.meal_suggestion_image)
            suggestionDetailsClickedListener?.mealDetailsClicked(
                mealId, imageView, imageUrl, foodTitle
            )
        }
        // The quantity observer is attached only when the inflating context is a LifecycleOwner;
        // otherwise picker changes never reach `addMealToLog`. The observation follows that
        // owner's lifecycle, not the holder's binding.
        val lifecycleOwner = itemView.context as? LifecycleOwner
        lifecycleOwner?.let { nonNullLifeCycleOwner ->
            val quantityPickerButton =
                itemView.findViewById<QuantityPickerButton>(R.id.meal_suggestion_quantity_picker_button)
            // Each emitted picker value is converted with `toInt` and sent along with the
            // currently bound `mealId`.
            quantityPickerButton.currentPickerData.observe(nonNullLifeCycleOwner, Observer {
                listener?.addMealToLog(mealId, it.toInt())
            })
        }
    }

    /**
     * The fields are assigned first so that any listener firing afterwards sees this meal, not the
     * previously bound one.
     */
    fun bind(mealSuggestionUiModel: MealSuggestionUiModel, currentCountForMeal: Int) {

        foodTitle = mealSuggestionUiModel.title
        imageUrl = mealSuggestionUiModel.imageUrl
        mealId = mealSuggestionUiModel.mealId

        val quantityPickerButton =
            itemView.findViewById<QuantityPickerButton>(R.id.meal_suggestion_quantity_picker_button)
        // Seeds the picker with the count the caller already has for this meal, converted to a
        // float.
        quantityPickerButton.setupData(currentCountForMeal.toFloat())

        val name = itemView.findViewById<TextView>(R.id.meal_suggestion_title)
        name.text = mealSuggestionUiModel.title

        val details = itemView.findViewById<TextView>(R.id.meal_suggestion_details)
        details.text = mealSuggestionUiModel.details

        // Glide ties the request to the context's lifecycle, and loading into the same ImageView
        // replaces any earlier request left over from a previous binding.
        Glide.with(itemView.context)
            .load(mealSuggestionUiModel.imageUrl)
            .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(requiredDimen, requiredDimen, 10, 0)))
            .into(itemView.findViewById<ImageView>(R.id.meal_suggestion_image))
    }
}
