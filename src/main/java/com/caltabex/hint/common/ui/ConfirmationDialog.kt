/*
 * Shows a fixed-size, non-cancelable dialog with an image and a message that closes itself three
 * seconds after its view is created. Callers build it with newInstance, which packs the image
 * resource and the message into the arguments, and may register a dismiss listener with
 * setOnDismissListener. That listener must be set before onStart to be attached to the dialog
 * window, and it is also called directly when the timer closes the dialog.
 */
package com.caltabex.hint.common.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.caltabex.hint.R

/**
 * A common confirmation dialog that dismisses itself after a short delay
 */
class ConfirmationDialog : DialogFragment() {
  /**
   * Kept only in the fragment instance, not in the arguments, so it is null again if the system
   * recreates the fragment.
   */
  private var dismissListener: DialogInterface.OnDismissListener? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setStyle(STYLE_NO_TITLE, R.style.confirmationDialogWindowStyle)
  }

  override fun onStart() {
    super.onStart()
    dialog?.let { dialogParam ->
      dismissListener?.let { listener ->
        dialogParam.setOnDismissListener {
          listener.onDismiss(it)
        }
      }
      // Back presses and taps outside do not close the dialog; only the timer or a direct dismiss
      // call can.
      dialogParam.setCancelable(false)
      dialogParam?.window?.apply {
        setLayout(
          dialogParam.context.resources.getDimensionPixelSize(R.dimen.confirmation_dialog_tablet_width),
          dialogParam.context.resources.getDimensionPixelSize(R.dimen.confirmation_dialog_tablet_height)
        )
      }
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? =
    inflater.inflate(R.layout.layout_confirmation_screen, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    requireView().findViewById<TextView>(R.id.confirmation_layout_message).text =
      arguments?.getString(EXTRA_CONFIRMATION_DIALOG_MESSAGE) ?: ""

    requireView().findViewById<ImageView>(R.id.confirmation_layout_image)
      .setImageResource(arguments?.getInt(EXTRA_CONFIRMATION_DIALOG_IMAGE) ?: 0)

    requireView().findViewById<TextView>(R.id.confirmation_layout_message)
      .postDelayed({
        // These guards skip the delayed dismiss if, during the three seconds, the fragment was
        // removed or its activity is gone or finishing, e.g. the user left the screen.
        if (!isAdded) return@postDelayed
        if (activity?.isFinishing != false) return@postDelayed
        // Allows state loss so the dismiss still runs when the activity has already saved its
        // state by the time the timer fires.
        dismissAllowingStateLoss()
        dismissListener?.onDismiss(dialog)
      }, 3000)
  }

  /**
   * Set a dismiss listener for the on dismiss event
   *
   * @param onDialogDismissListener Dialog's dismiss interface
   */
  fun setOnDismissListener(onDialogDismissListener: DialogInterface.OnDismissListener) {
    dismissListener = onDialogDismissListener
  }

  companion object {
    private const val EXTRA_CONFIRMATION_DIALOG_IMAGE = "EXTRA_CONFIRMATION_DIALOG_IMAGE"
    private const val EXTRA_CONFIRMATION_DIALOG_MESSAGE = "EXTRA_CONFIRMATION_DIALOG_MESSAGE"

    /**
     * Get an instance of confirmation dialog
     *
     * @param resourceId ID of the image resource shown in the dialog
     * @param message Message to be displayed in the confirmation dialog
     */
    fun newInstance(resourceId: Int, message: String): ConfirmationDialog =
      ConfirmationDialog().apply {
        arguments = bundleOf(
          EXTRA_CONFIRMATION_DIALOG_MESSAGE to message,
          EXTRA_CONFIRMATION_DIALOG_IMAGE to resourceId
        )
      }
  }
}
