/*
 * Bottom sheet for choosing interests from the remote-config onboarding list, which reports the
 * choice when dismissed. launch stores the starting selection as arguments. onViewCreated rebuilds
 * the list from saved state or those arguments and gives it to the adapter, which mutates it in
 * place. The same list is saved across recreation and sent to the callback in onDismiss.
 */
package com.caltabex.hint.user.ui.interests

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

class UserInterestsBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * This is null after recreation, when launch's assignment is lost; onCreate then tries the
     * parent fragment and then the activity.
     */
    private var callback: IUserInterestsCallback? = null
    private var selectedInterests: MutableList<String> = mutableListOf()

    companion object {
        fun launch(selectedInterests: List<String>, callback: IUserInterestsCallback): UserInterestsBottomSheetFragment {
            val fragment = UserInterestsBottomSheetFragment()
            fragment.callback = callback
            val bundle = Bundle().apply {
                putStringArrayList("selectedInterests", selectedInterests as ArrayList<String>)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (callback == null) {
            callback = parentFragment as? IUserInterestsCallback
                ?: activity as? IUserInterestsCallback
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_interest, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Saved state takes precedence, so toggles made before a configuration change are kept.
        // With neither source, the selection starts empty.
        selectedInterests = (savedInstanceState ?: arguments)?.getStringArrayList("selectedInterests")?.toMutableList() ?: mutableListOf()

        requireView().findViewById<RecyclerView>(R.id.interests_container).layoutManager = FlexboxLayoutManager(requireContext())

        // No onboarding values means an empty list and no items to pick.
        val interest = FirebaseRemoteConfigManager.getOnBoardingValues()?.interests ?: emptyList()

        val adapter = UserInterestsAdapter(interest, selectedInterests)
        requireView().findViewById<RecyclerView>(R.id.interests_container).adapter = adapter

        requireView().findViewById<RecyclerView>(R.id.interests_container).setPadding(16, 0, 16, 192) // Add padding at the bottom
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Copying into an ArrayList fits the parameter type of putStringArrayList.
        outState.putStringArrayList("selectedInterests", ArrayList(selectedInterests))
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Called on any dismissal with the current selection, which may be empty.
        callback?.onInterestsSelected(selectedInterests)
    }
}
