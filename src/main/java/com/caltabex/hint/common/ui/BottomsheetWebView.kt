/*
 * Shows a web page inside a bottom sheet dialog that fills the screen height and cannot be dragged
 * or hidden by swiping; its close icon dismisses it. The page address and the header title come
 * from the fragment arguments under the keys "url" and "title", which are read when the view is
 * inflated. onStart then sizes and locks the sheet, and onViewCreated configures the WebView and
 * loads the address, so the arguments must be set before the fragment is shown.
 */
package com.caltabex.hint.common.ui

import android.app.Activity
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.caltabex.hint.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * BottomsheetDialog for common webview which needs to be shared.
 */
class BottomsheetWebView: BottomSheetDialogFragment() {
  /**
   * Filled from the arguments in onCreateView and used by loadUrl in onViewCreated, which the
   * fragment lifecycle always runs afterwards.
   */
  private var url = ""
  var title = ""

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    super.onCreateView(inflater, container, savedInstanceState)
    url = arguments?.getString("url").toString()
    title = arguments?.getString("title").toString()
    return inflater.inflate(R.layout.fragment_common_web_view, container, false)
  }

  override fun onStart() {
    super.onStart()
    // Done in onStart because the dialog window and its sheet container exist by then; if either
    // lookup returns null, the sheet keeps its default behavior and height.
    dialog?.let { dialog ->
      dialog.findViewById<View>(R.id.design_bottom_sheet)?.let { bottomSheet ->
        BottomSheetBehavior.from<View>(bottomSheet).apply {
          this?.state = BottomSheetBehavior.STATE_EXPANDED
          this?.isHideable = false
          this?.isDraggable = false
        }
        // Sets the sheet height to the full display height in pixels, e.g. 2400 on a 1080x2400
        // screen, so the page opens at full height rather than at the peek height; the cast
        // requires the fragment's context to be an Activity.
        val layoutParams: ViewGroup.LayoutParams = bottomSheet.getLayoutParams()
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        layoutParams.height = height
        bottomSheet.setLayoutParams(layoutParams)
      }
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    requireView().findViewById<ImageView>(R.id.common_webview_close).setOnClickListener {
      dismiss()
    }
    requireView().findViewById<TextView>(R.id.common_webview_title).text = title
    requireView().findViewById<WebView>(R.id.common_webview).settings.setSupportZoom(true)

    requireView().findViewById<WebView>(R.id.common_webview).settings.builtInZoomControls = true

    requireView().findViewById<WebView>(R.id.common_webview).settings.displayZoomControls = false

    requireView().findViewById<WebView>(R.id.common_webview).settings.javaScriptEnabled = true
    requireView().findViewById<WebView>(R.id.common_webview).settings.userAgentString =
      "HintApp/1.17.1"
    requireView().findViewById<WebView>(R.id.common_webview).settings.useWideViewPort = true
    requireView().findViewById<WebView>(R.id.common_webview).settings.loadWithOverviewMode = true
    requireView().findViewById<WebView>(R.id.common_webview).settings.setGeolocationEnabled(true)
    requireView().findViewById<WebView>(R.id.common_webview).settings.domStorageEnabled = true
    requireView().findViewById<WebView>(R.id.common_webview).settings.databaseEnabled = true

    // Loaded only after every setting above so that the first page already runs with JavaScript,
    // DOM storage, zoom and the wide viewport in effect.
    requireView().findViewById<WebView>(R.id.common_webview).loadUrl(url)
  }
}
