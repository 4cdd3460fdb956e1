/*
 * The recipe instructions tab. It shows the instructions for the serving unit in the cart using
 * the ingredients list layout. It reads food details and the cart from the activity-scoped view
 * model shared with the other detail tabs. The list is rebuilt each time the food details change.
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

/**
 * The recipe's instructions tab. It lists the instructions of the unit in the cart, in the same
 * row layout as the ingredients tab.
 */
class FoodDetailsInstructionsFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The instructions use the ingredients tab's layout and recycler view id.
        return inflater.inflate(R.layout.food_details_ingredients_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoping the view model to the activity gives every tab the same food details and cart.
        val model = ViewModelProvider(requireActivity()).get(FoodDetailsViewModel::class.java)
        // Only food details are observed. The serving unit is read from the cart when details
        // arrive, so a change to the cart alone does not refresh this list.
        model.foodDetails.observe(viewLifecycleOwner) { details ->
            val servingUnit = model.foodDetailsCartModelLiveData.value?.cartItem?.servingUnit
            // A null detail, a null unit or a unit with no entry leaves the list as it was.
            details?.foodDetailsByUnit?.get(servingUnit)?.let { foodDetailsByUnit ->
                requireView().findViewById<RecyclerView>(R.id.food_details_ingredients_recycler_view).layoutManager = LinearLayoutManager(requireContext())
                requireView().findViewById<RecyclerView>(R.id.food_details_ingredients_recycler_view).adapter = FoodDetailsInfoAdapter(foodDetailsByUnit.instructions)
            }
        }
    }
}
