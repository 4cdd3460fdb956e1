/*
 * Shows a bottom sheet where the user sets a quantity and unit for one ingredient, either adding a
 * new one or editing an existing one. A companion factory builds the fragment and fills its state
 * before it is shown. onViewCreated binds the name label, the unit spinner and the quantity
 * picker, and the spinner and picker write straight into selectedIngredient as the user changes
 * them. Tapping the button passes that ingredient to the add or update listener, marks the edit
 * confirmed and dismisses. onDismiss then rolls back unconfirmed edits in the update flow and
 * calls the dismissed listener if one is set.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.create.ingredients

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.lifecycle.Observer

import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.ui.recipes.create.Ingredient
import com.caltabex.hint.log.landing.ui.QuantityPickerButton
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class IngredientPickerFragment : BottomSheetDialogFragment() {

    private var ingredientSuggestionUiModel: IngredientSuggestionUiModel? = null

    private var onIngredientAddedListener: ((ingredient: Ingredient) -> Unit)? = null
    private var onIngredientUpdatedListener: ((ingredient: Ingredient) -> Unit)? = null

    private var onDismissedListener: (() -> Unit)? = null

    private var supportedUnits: List<String>? = null
    /**
     * The spinner and picker edit this object in place. In the update flow it is the caller's own
     * Ingredient, so changes are visible there before they are confirmed.
     */
    private var selectedIngredient: Ingredient? = null

    private var quantityPicker: QuantityPickerButton? = null
    private var unitSpinner: AppCompatSpinner? = null

    /**
     * True for a new ingredient and false when editing. It chooses the button label, which
     * listener fires, and whether dismissal rolls back.
     */
    private var addFlow = true

    /**
     * Captured at launch in the update flow so that an abandoned edit can be restored in
     * onDismiss.
     */
    private var originalQuantity: Double? = null
    private var originalUnit: String? = null
    /**
     * Only the button sets this. It lets onDismiss tell a confirmed edit from a cancelled one.
     */
    private var confirmed = false

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_ingredient_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ingredientNameLabel = view.findViewById<TextView>(R.id.ingredient_picker_ingredient_name)
        ingredientNameLabel.text = selectedIngredient?.name

        unitSpinner = view.findViewById(R.id.ingredient_picker_serving_unit_spinner)
        val unitArrayAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            supportedUnits ?: emptyList()
        )
        unitArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        unitSpinner?.adapter = unitArrayAdapter
        if (supportedUnits != null && unitSpinner != null) {
            // Preselects the ingredient's current unit by its position in supportedUnits, so unit
            // strings must match list entries exactly; for example, unit "grams" in
            // ["cups","grams"] selects index 1.
            unitSpinner!!.setSelection(supportedUnits!!.indexOf(selectedIngredient?.unit ?: ""))
        } else {
            unitSpinner?.setSelection(0)
        }
        unitSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
                // NoOp
            }
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Writes each selection straight into the ingredient; in the update flow this
                // changes the caller's object until onDismiss restores it.
                val unit = unitSpinner?.selectedItem as String
                selectedIngredient?.unit = unit
            }
        }

        quantityPicker = view.findViewById(R.id.ingredient_picker_serving_quantity_picker)
        // Starts the picker at the ingredient's quantity, or at 100 when there is none.
        quantityPicker?.setupData(selectedIngredient?.quantity?.toFloat() ?: 100f)
        // The observer is tied to the view lifecycle, so updates stop once the sheet's view is
        // destroyed.
        quantityPicker?.currentPickerData?.observe(viewLifecycleOwner, Observer { servingQuantity ->
            selectedIngredient?.quantity = servingQuantity.toDouble()
        })

        if (!addFlow) {
            val ingredientAddButton = view.findViewById<TextView>(R.id.ingredient_picker_add_button)
            ingredientAddButton.text = getString(R.string.update)
        }

        view.findViewById<View>(R.id.ingredient_picker_add_button).setOnClickListener {
            selectedIngredient?.run {
                if (addFlow) {
                    onIngredientAddedListener?.invoke(this)
                } else {
                    onIngredientUpdatedListener?.invoke(this)
                }
            }
            // Set before dismiss() so that when onDismiss runs, the edit counts as confirmed and
            // is not rolled back.
            confirmed = true
            this.dismiss()
        }
    }

    fun setOnItemAddedListener(listener: (ingredient: Ingredient) -> Unit) {
        onIngredientAddedListener = listener
    }

    fun setOnItemUpdatedListener(listener: (ingredient: Ingredient) -> Unit) {
        onIngredientUpdatedListener = listener
    }

    fun setOnDismissedListener(listener: () -> Unit) {
        onDismissedListener = listener
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Example: when editing 2.0 cups, the user changes it to 3.0 grams and swipes the sheet
        // away without tapping the button; confirmed is still false, so the ingredient goes back
        // to 2.0 cups.
        if (!addFlow && !confirmed) {
            originalQuantity?.let { q -> selectedIngredient?.quantity = q }
            originalUnit?.let { u -> selectedIngredient?.unit = u }
        }
        onDismissedListener?.invoke()
    }

    companion object {

        fun launchAddFlow(
                context: Context,
                ingredientSuggestionUiModel: IngredientSuggestionUiModel,
                supportedUnits: List<String>
        ): IngredientPickerFragment {
            // Add flow: builds a fresh Ingredient from the suggestion's id and name, with a
            // default of 100.0 grams.
            return IngredientPickerFragment().also {
                it.ingredientSuggestionUiModel = ingredientSuggestionUiModel
                it.supportedUnits = supportedUnits
                it.selectedIngredient = Ingredient(ingredientSuggestionUiModel.id, ingredientSuggestionUiModel.name, 100.0, "grams")
            }
        }

        fun launchUpdateFlow(
            context: Context,
            ingredient: Ingredient,
            supportedUnits: List<String>
        ): IngredientPickerFragment {
            // Update flow: edits the given ingredient object itself and takes a copy of its
            // quantity and unit for rollback.
            return IngredientPickerFragment().also {
                it.supportedUnits = supportedUnits
                it.selectedIngredient = ingredient
                it.originalQuantity = ingredient.quantity
                it.originalUnit = ingredient.unit
                it.addFlow = false
            }
        }
    }
}
