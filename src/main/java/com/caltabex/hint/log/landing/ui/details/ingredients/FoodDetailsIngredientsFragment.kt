/*
 * Fills the ingredients list of the food details screen from the FoodDetailsViewModel scoped to
 * the activity. On each foodDetails emission it reads the cart item's serving unit, picks the
 * FoodDetailsByUnit entry for that unit and sets a fresh adapter over its ingredients.
 */
package com.caltabex.hint.log.landing.ui.details.ingredients

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.log.landing.ui.details.FoodDetailsViewModel

class FoodDetailsIngredientsFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.food_details_ingredients_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val model = ViewModelProvider(requireActivity()).get(FoodDetailsViewModel::class.java)
        model.foodDetails.observe(viewLifecycleOwner) { details ->
            val foodCartData = (model.foodDetailsCartModelLiveData.value)
            val servingUnit = if (foodCartData != null && foodCartData.cartItem != null) {
                foodCartData.cartItem?.servingUnit
            } else {
                null
            }
            // If the details, the cart item or the entry for the unit is null, the list keeps
            // whatever it showed before.
            details?.let { foodDetailsWithServings ->
                foodDetailsWithServings.foodDetailsByUnit?.get(servingUnit)?.let { foodDetailsByUnit ->
                    requireView().findViewById<RecyclerView>(R.id.food_details_ingredients_recycler_view).layoutManager = LinearLayoutManager(requireContext())
                    requireView().findViewById<RecyclerView>(R.id.food_details_ingredients_recycler_view).adapter = FoodDetailsInfoAdapter(foodDetailsByUnit.ingredients)
                }
            }

        }

    }
}
