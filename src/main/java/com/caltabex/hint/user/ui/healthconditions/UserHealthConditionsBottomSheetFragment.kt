/*
 * Bottom sheet that lets the user pick health conditions for one gender and reports the picks when
 * it is dismissed. launch stores the starting selection and gender as arguments. onViewCreated
 * restores the selection, loads that gender's options from remote config, and hands both to the
 * adapter, which edits the same list in place. The list is saved across recreation and passed to
 * the callback on dismiss.
 */
package com.caltabex.hint.user.ui.healthconditions

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class UserHealthConditionsBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * Set directly by launch. After recreation it is null, and onCreate then looks for the
     * callback on the parent fragment and then on the activity.
     */
    private var callback: IUserHealthConditionsCallback? = null
    private var selectedHealthConditions: MutableList<String> = mutableListOf()

    companion object {
        fun launch(
            selectedHealthConditions: List<String>,
            gender: String,
            callback: IUserHealthConditionsCallback
        ): UserHealthConditionsBottomSheetFragment {
            val fragment = UserHealthConditionsBottomSheetFragment()
            fragment.callback = callback
            val bundle = Bundle().apply {
                // The caller's list must be an ArrayList at runtime for this cast to succeed.
                putStringArrayList("selectedHealthConditions", selectedHealthConditions as ArrayList<String>)
                putString("gender", gender)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (callback == null) {
            callback = parentFragment as? IUserHealthConditionsCallback
                ?: activity as? IUserHealthConditionsCallback
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_health_conditions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Saved state takes precedence over arguments, so picks made before a recreation survive.
        // With neither, the selection starts empty.
        selectedHealthConditions =
            (savedInstanceState ?: arguments)?.getStringArrayList("selectedHealthConditions")?.toMutableList()
                ?: mutableListOf()
        // A missing gender falls back to "male". A gender with no entry, or no onboarding values,
        // gives an empty list and shows no items.
        val gender = arguments?.getString("gender") ?: "male"
        requireView().findViewById<RecyclerView>(R.id.health_conditions_container).layoutManager = FlexboxLayoutManager(requireContext())
        val healthConditions =
            FirebaseRemoteConfigManager.getOnBoardingValues()?.healthConditions?.get(gender) ?: emptyList()
        val adapter = UserHealthConditionsAdapter(healthConditions, selectedHealthConditions)
        requireView().findViewById<RecyclerView>(R.id.health_conditions_container).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.health_conditions_container).setPadding(16, 0, 16, 192) // Add padding at the bottom
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Wrapped in a new ArrayList because putStringArrayList takes only that type.
        outState.putStringArrayList("selectedHealthConditions", ArrayList(selectedHealthConditions))
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on each dismissal and passes whatever is selected at that moment.
        callback?.onHealthConditionsSelected(selectedHealthConditions)
    }
}
