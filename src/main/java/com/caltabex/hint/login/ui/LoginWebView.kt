package com.caltabex.hint.login.ui

import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.lifecycle.ViewModelProvider

import com.caltabex.hint.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class LoginWebView : BottomSheetDialogFragment() {

    /**
     * Prefix that parseRedirect matches without regard to case to spot the login result redirect.
     */
    private val CALTABEX_REDIRECT_PARAM = "hintapp://auth?token="
    private val ACCESS_TOKEN = "token"
    private val REFRESH_TOKEN = "refreshToken"
    private val USER_ID = "userId"

    var url: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Read here, before onViewCreated loads it; a missing argument becomes the text "null"
        // through toString.
        url = arguments?.getString("url").toString()
        return inflater.inflate(R.layout.fragment_login_web_view, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            val bottomSheet =
                it.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            // Unlike the OTP sheet, this one opens expanded but can still be dragged and hidden.
            bottomSheet?.let { sheet ->
                val behavior = BottomSheetBehavior.from(sheet)
                behavior?.state = BottomSheetBehavior.STATE_EXPANDED
                behavior?.isHideable = true
                behavior?.setDraggable(true)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<WebView>(R.id.fragment_login_web_view).settings.apply {

            setSupportZoom(true)
            setBuiltInZoomControls(true)
            setDisplayZoomControls(false)
            javaScriptEnabled = true
            userAgentString =
                "HintApp/1.17.1"
        }
        requireView().findViewById<WebView>(R.id.fragment_login_web_view).settings.useWideViewPort =
            true
        requireView().findViewById<WebView>(R.id.fragment_login_web_view).settings.loadWithOverviewMode =
            true
        requireView().findViewById<WebView>(R.id.fragment_login_web_view).settings.setGeolocationEnabled(
            true
        )
        requireView().findViewById<WebView>(R.id.fragment_login_web_view).settings.domStorageEnabled =
            true
        requireView().findViewById<WebView>(R.id.fragment_login_web_view).settings.databaseEnabled =
            true
        // The client is set before loadUrl, so navigations from the first page already pass
        // through parseRedirect.
        requireView().findViewById<WebView>(R.id.fragment_login_web_view).webViewClient =
            MyWebViewClient()
        requireView().findViewById<WebView>(R.id.fragment_login_web_view).loadUrl(
            url
        )
    }

    inner class MyWebViewClient : WebViewClient() {

        /**
         * The String overload serves older Android versions and the WebResourceRequest overload
         * newer ones; both lead to parseRedirect. Once the fragment is no longer added, returning
         * false lets the WebView load the URL itself, because parseRedirect needs the activity and
         * dismiss.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            url: String?
        ): Boolean {
            return if (isAdded) {
                parseRedirect(url.toString())
            } else {
                false
            }
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            return if (isAdded) {
                parseRedirect(request?.url.toString())
            } else {
                false
            }
        }

        private fun parseRedirect(url: String?): Boolean {
            if (url?.startsWith(CALTABEX_REDIRECT_PARAM, true) == true) {
                val sanitizer = UrlQuerySanitizer()
                sanitizer.registerParameter(ACCESS_TOKEN, UrlQuerySanitizer.getSpaceLegal())
                sanitizer.registerParameter(REFRESH_TOKEN, UrlQuerySanitizer.getSpaceLegal())
                sanitizer.registerParameter(USER_ID, UrlQuerySanitizer.getSpaceLegal())
                sanitizer.parseUrl(url)
                val viewModel = ViewModelProvider(requireActivity())[LoginViewModel::class.java]
                val accessToken = sanitizer.getValue(ACCESS_TOKEN)
                val refreshToken = sanitizer.getValue(REFRESH_TOKEN)
                val userId = sanitizer.getValue(USER_ID)
                if (accessToken != null && refreshToken != null && userId != null) {
                    viewModel.setTokens(
                        accessToken,
                        refreshToken,
                        userId
                    )
                }
                dismiss()
                return true;
            }
            return false
        }
    }
}
