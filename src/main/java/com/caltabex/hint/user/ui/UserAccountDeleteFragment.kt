/*
 * Shows a bottom sheet that asks the user to confirm account deletion. Confirming unregisters the
 * push token and asks the UserViewModel to delete the account. That ViewModel is scoped to the
 * host activity, so the activity's observers, not this sheet, react to the result and dismiss the
 * sheet. Cancelling only dismisses it.
 */
package com.caltabex.hint.user.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.login.server.AccessTokenManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class UserAccountDeleteFragment : BottomSheetDialogFragment() {

    override fun onResume() {
        super.onResume()
        CommonEventsTracker.logScreenViewEvent(
            requireContext(),
            activity?.javaClass?.simpleName,
            this@UserAccountDeleteFragment.javaClass.simpleName
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_user_account_delete, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoping to requireActivity() shares one ViewModel instance with the host activity; with
        // a fragment-scoped ViewModel, the activity's observers would never see the deletion
        // result.
        val userViewModel = ViewModelProvider(requireActivity()).get(UserViewModel::class.java)
        requireView().findViewById<TextView>(R.id.fragment_settings_user_account_delete).setOnClickListener {
            runIfAuthenticated {
                userViewModel.unRegisterFCMToken(it)
                Preferences.resetFCMTokenRegistered(requireContext())
            }
            // This runs whether or not the authenticated block above runs; when no access token is
            // stored, no deletion request is made and the sheet stays open.
            AccessTokenManager.getUserAccessToken(requireContext())
                ?.let { it1 -> userViewModel.deleteUserAccount(it1) }
        }
        requireView().findViewById<TextView>(R.id.fragment_settings_user_account_cancel).setOnClickListener {
            dismiss()
        }
    }
}
