/*
 * Renders one recipe suggestion row, with its title, its details and a rounded image loaded by
 * Glide, and picks one of three control sets by which listener was supplied. When a basket
 * LiveData is given and the item's context is a LifecycleOwner, init registers two observers. One
 * keeps the quantity picker in step with any basket entry for the same recipeId. The other writes
 * picker changes into the model and passes it to addRecipeToLog. Both observers, the row click and
 * the buttons read the mutable recipe field, so they act on whichever model bind set last, and on
 * null before the first bind.
 */
package com.caltabex.hint.log.suggestions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.RoundedCornersTransformation
import com.caltabex.hint.home.dashboard.ui.recipes.userrecipes.UserRecipeActionListener
import com.caltabex.hint.log.LoggingTracker
import com.caltabex.hint.log.landing.ui.QuantityPickerButton
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel
import com.skydoves.transformationlayout.TransformationLayout
import kotlinx.android.extensions.LayoutContainer

/**
 * The layout is inflated at construction, and bind later shows or hides its controls depending on
 * which of the optional listeners are non-null.
 */
class RecipeSuggestionViewHolder(
    parent: ViewGroup,
    private val listener: SuggestionClickedListener?,
    private val suggestionDetailsClickedListener: SuggestionDetailsClickedListener?,
    private val recipeBasketLiveData: LiveData<ArrayList<RecipeSuggestionUiModel>>?,
    private val userRecipeActionListener: UserRecipeActionListener? = null
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(layout, parent, false)
), LayoutContainer {

    /**
     * Returns itemView, so containerView and itemView are the same view for every lookup below.
     */
    override val containerView: View
        get() = itemView

    /**
     * Holds the model from the last bind; the LiveData observers change its servingSize and
     * servingUnit in place.
     */
    private var recipe: RecipeSuggestionUiModel? = null
    /**
     * Copied in bind and passed unchanged to recipeDetailsClicked together with foodTitle.
     */
    private var imageUrl: String = ""
    /**
     * Pixel size read once per holder and given as both size arguments of the rounded-corner
     * transformation.
     */
    private val requiredDimen = itemView.context.resources.getDimensionPixelSize(
        R.dimen.recipe_logo_dimen
    )
    private var foodTitle = ""

    companion object {
        private const val layout = R.layout.suggestions_item_recipe_layout
        /**
         * Exposes the layout resource id as the view type value.
         */
        const val type = layout
    }

    init {
        // A row click passes recipe.mealType; the edit button below leaves it out, so that
        // argument falls back to null.
        containerView.setOnClickListener {
            recipe?.let { recipe ->
                suggestionDetailsClickedListener?.recipeDetailsClicked(
                    recipe,
                    containerView.findViewById<TransformationLayout>(R.id.transformationLayout),
                    imageUrl,
                    foodTitle,
                    recipe.mealType
                )
            }
        }

        // Without a basket, or when the context is not a LifecycleOwner, nothing is observed and
        // the picker is updated only by bind.
        recipeBasketLiveData?.let {
            val lifecycleOwner = containerView.context as? LifecycleOwner
            if (lifecycleOwner != null) {
                // Runs on every basket emission for the lifetime of the owner, not per bind, so a
                // recycled holder applies it to its newest recipe.
                it.observe(lifecycleOwner) { cart ->
                    var isAdded = false
                    // Basket entries are matched by recipeId alone.
                    val suggestionInCart = cart.firstOrNull {
                        it.recipeId == recipe?.recipeId
                    }
                    if (suggestionInCart != null) {
                        isAdded = true
                        // A basket entry overrides the model's size and unit, so the picker shows
                        // what is already in the basket.
                        recipe?.servingSize =
                            suggestionInCart.servingSize
                        recipe?.servingUnit = suggestionInCart.servingUnit
                    } else {
                        // When absent from the basket only the size is reset. For example,
                        // originalServingSize 2 after the basket held 3 gives 2 again, while
                        // servingUnit keeps its last value.
                        recipe?.servingSize = recipe?.originalServingSize ?: 0f
                    }
                    containerView.findViewById<QuantityPickerButton>(R.id.recipe_suggestion_quantity_picker_button)
                        .setupData(recipe?.servingSize ?: 0f, isAdded)
                }
                // Each picker value is stored as servingSize first, so addRecipeToLog receives the
                // updated model, or null if nothing is bound yet.
                containerView.findViewById<QuantityPickerButton>(R.id.recipe_suggestion_quantity_picker_button)
                    .currentPickerData.observe(
                        lifecycleOwner
                    ) { currentQuantity ->
                        recipe?.servingSize = currentQuantity
                        listener?.addRecipeToLog(recipe)
                    }
            }
        }
    }

    /**
     * Stores the model before any view work, because the click handlers and observers read these
     * fields.
     */
    fun bind(recipeSuggestionUiModel: RecipeSuggestionUiModel) {
        foodTitle = recipeSuggestionUiModel.title
        imageUrl = recipeSuggestionUiModel.imageUrl
        recipe = recipeSuggestionUiModel

        var isAdded = false

        // The add listener takes priority: when it is present, the user-recipe listener is
        // ignored.
        if (listener != null) {
            // Reads the basket's current value once, so the picker is right before the observer
            // fires, and unlike the observer it does not reset a missing entry's size.
            val suggestionInCart =
                recipeBasketLiveData?.value?.firstOrNull { it.recipeId == recipe?.recipeId }

            if (suggestionInCart != null) {
                isAdded = true
                recipe?.servingSize = suggestionInCart.servingSize
                recipe?.servingUnit = suggestionInCart.servingUnit
            }

            // With add disabled, the row shows the edit/delete container instead of the picker.
            if (recipeSuggestionUiModel.disableAddOption) {
                containerView.findViewById<QuantityPickerButton>(R.id.recipe_suggestion_quantity_picker_button).visibility =
                    View.GONE
                containerView.findViewById<LinearLayout>(R.id.recipe_suggestion_edit_container).visibility =
                    View.VISIBLE
            } else {
                containerView.findViewById<QuantityPickerButton>(R.id.recipe_suggestion_quantity_picker_button).visibility =
                    View.VISIBLE
                containerView.findViewById<LinearLayout>(R.id.recipe_suggestion_edit_container).visibility =
                    View.GONE

                // A recipe in the basket shows its basket size as added; otherwise its own
                // servingSize with isAdded false, or 0f with no recipe.
                containerView.findViewById<QuantityPickerButton>(R.id.recipe_suggestion_quantity_picker_button)
                    .setupData(recipe?.servingSize ?: 0f, isAdded)
            }

            containerView.findViewById<ImageView>(R.id.recipe_suggestion_delete_button)
                .setOnClickListener {
                    LoggingTracker.trackCartRemoveItemButtonClicked(it.context)
                    recipe?.let { recipe ->
                        listener.removeRecipeFromLog(recipe)
                    }
                }
            // Opens details without a mealType, unlike the row click.
            containerView.findViewById<ImageView>(R.id.recipe_suggestion_edit_button)
                .setOnClickListener {
                    LoggingTracker.trackCartEditButtonClicked(it.context)
                    recipe?.let { recipe ->
                        suggestionDetailsClickedListener?.recipeDetailsClicked(
                            recipe,
                            containerView.findViewById<TransformationLayout>(R.id.transformationLayout),
                            imageUrl,
                            foodTitle
                        )
                    }
                }
        } else if (userRecipeActionListener != null) {
            // Reached only without an add listener: edit and delete go to the user-recipe listener
            // and no picker is shown.
            containerView.findViewById<QuantityPickerButton>(R.id.recipe_suggestion_quantity_picker_button).visibility =
                View.GONE
            containerView.findViewById<LinearLayout>(R.id.recipe_suggestion_edit_container).visibility =
                View.VISIBLE

            containerView.findViewById<ImageView>(R.id.recipe_suggestion_delete_button)
                .setOnClickListener {
                    LoggingTracker.trackCartRemoveItemButtonClicked(it.context)
                    recipe?.let { recipe ->
                        userRecipeActionListener.onDeleteRecipe(recipe)
                    }
                }
            containerView.findViewById<ImageView>(R.id.recipe_suggestion_edit_button)
                .setOnClickListener {
                    LoggingTracker.trackCartEditButtonClicked(it.context)
                    recipe?.let { recipe ->
                        userRecipeActionListener.onEditRecipe(recipe)
                    }
                }
        } else {
            // With neither listener the row shows only title, details and image.
            containerView.findViewById<QuantityPickerButton>(R.id.recipe_suggestion_quantity_picker_button).visibility =
                View.GONE
            containerView.findViewById<LinearLayout>(R.id.recipe_suggestion_edit_container).visibility =
                View.GONE
        }

        containerView.findViewById<TextView>(R.id.recipe_suggestion_title).text =
            recipeSuggestionUiModel.title
        containerView.findViewById<TextView>(R.id.recipe_suggestion_details).text =
            recipeSuggestionUiModel.details

        // Options are applied to this request only, so the rounded-corner transform applies
        // to this load. The placeholder shows until the image arrives.
        Glide.with(containerView.context)
            .load(recipeSuggestionUiModel.imageUrl)
            .apply(
                RequestOptions.bitmapTransform(
                    RoundedCornersTransformation(
                        requiredDimen,
                        requiredDimen,
                        10, 0
                    )
                )
            )
            .placeholder(R.drawable.ic_default_menu_item_icon)
            .fallback(R.drawable.ic_default_menu_item_icon)
            .into(containerView.findViewById<ImageView>(R.id.recipe_suggestion_image))
    }
}
