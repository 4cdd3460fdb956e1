/*
 * Shows a static help screen inside the recipe creation activity. Its back button goes through the
 * activity's back dispatcher, and a screen-view event is logged on every resume.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.create

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker

class CreateRecipeHelpFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create_recipe_help, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The button is looked up as nullable, so a layout without it simply gets no handler.
        view.findViewById<View?>(R.id.create_recipe_help_back_button)?.setOnClickListener {
            // Goes through the dispatcher so that registered back callbacks run as they would for
            // a system back press.
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onDestroyView() {
        // Shows the host activity's app bar again when this view goes away. If activity is null,
        // nothing happens.
        activity?.findViewById<View>(R.id.activity_create_recipe_app_bar)?.visibility = View.VISIBLE
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Logged on each resume, so returning to this screen records another view under the host
        // activity and fragment class names.
        CommonEventsTracker.logScreenViewEvent(
            requireContext(),
            activity?.javaClass?.simpleName,
            this.javaClass.simpleName
        )
    }
}
