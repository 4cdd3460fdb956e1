package com.caltabex.hint.common.ui

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.caltabex.hint.login.server.AccessTokenManager

/**
* Common access token validation in fragment and appcompat activity
*/
object AccessTokenExtensions {
  /**
   * An extension function for fragment to validate access token and run the given function
   *
   * @param funToRun function to be executed if token is validated and not empty
   */
  fun Fragment.runIfAuthenticated(funToRun: (String) -> Unit) {
    // Returns when the activity is null or finishing, or the view is not created yet, since
    // viewLifecycleOwner would throw without a view.
    if (activity?.isFinishing != false || view == null) return
    val tokenData = AccessTokenManager.validateUserAccessToken(requireContext())
    tokenData
       .observe(viewLifecycleOwner) {
        it?.let {
          // A null or empty token is ignored and the observer stays attached, waiting for the next
          // value.
          if (it.isNotEmpty()) {
            // Observers are removed before funToRun runs, so it runs at most once per call even if
            // the token changes later.
            tokenData
               .removeObservers(viewLifecycleOwner)
            Log.d(javaClass.simpleName, "Got token, running caller function now!")
            funToRun(it)
          }
        }
      }
  }

  /**
   * An extension function for appcompat activity to validate access token and run the given function
   *
   * @param funToRun function to be executed if token is validated and not empty
   */
fun AppCompatActivity.runIfAuthenticated(funToRun: (String) -> Unit) {
    if (isFinishing) return
    val tokenData = AccessTokenManager.validateUserAccessToken(this)
    tokenData
        .observe(this) {
            it?.let {
                if (it.isNotEmpty()) {
                    // Removed first so funToRun runs at most once per call.
                    tokenData.removeObservers(this)
                    Log.d(javaClass.simpleName, "Got token, running caller function now!")
                    funToRun(it)
                }
            }
        }
  }
}
