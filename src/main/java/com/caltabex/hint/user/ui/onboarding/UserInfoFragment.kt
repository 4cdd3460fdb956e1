/*
 * Onboarding step that collects the user's full name and profile picture into the userProfile of
 * an OnboardingViewModel shared through the activity. Name edits are written back on each change,
 * and the terms and privacy links open bottom-sheet web pages. A picked image arrives in
 * onActivityResult, is shown at once, converted to multipart off the main thread and uploaded on
 * the main thread; the upload response LiveData then stores the picture in the profile. onResume
 * requests personal info and, while a stored flag is unset, shows a login toast and logs a screen
 * view. hasAllDetailsToProceedNext gates moving on by requiring a non-empty name.
 */
package com.caltabex.hint.user.ui.onboarding

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.net.toFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.bumptech.glide.Glide
import com.caltabex.hint.R
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Preferences.getSuccessfulLoginToastShown
import com.caltabex.hint.common.Preferences.setSuccessfulLoginToastShown
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.common.ui.BottomsheetWebView
import com.caltabex.hint.common.ui.CircleImageView
import com.caltabex.hint.user.ui.UserViewModel
import com.caltabex.hint.user.ui.onboarding.viewmodel.OnboardingViewModel
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class UserInfoFragment : Fragment(), IMoveNextListener {

    /**
     * Assigned in onViewCreated and stays null if there is no activity; every use below is
     * null-safe, so nothing is read or written in that case.
     */
    var onboardingViewModel: OnboardingViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_onboarding_user_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoping to the activity rather than this fragment lets the profile edited here outlive
        // the fragment and be read by other onboarding steps, such as UserInterestFragment.
        onboardingViewModel = activity?.run {
            ViewModelProvider(activity as ViewModelStoreOwner).get(
                OnboardingViewModel::class.java
            )
        }

        // The field is prefilled before the watcher is attached, so this setText does not write
        // back into the profile.
        requireView().findViewById<TextInputLayout>(R.id.onboarding_user_info_full_name).editText?.setText(
            onboardingViewModel?.userProfile?.name
        )
        requireView().findViewById<TextInputLayout>(R.id.onboarding_user_info_full_name)
            ?.editText?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // This runs on every edit. Clearing the field stores an empty string, which
                    // hasAllDetailsToProceedNext treats as missing.
                    onboardingViewModel?.userProfile?.name = s?.toString()
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })

        requireView().findViewById<TextView>(R.id.onboarding_user_info_terms_of_user)
            .setOnClickListener {
                OnboardingEventsTracker.trackTermsAndConditionsTapped()
                BottomsheetWebView().run {
                    // The page address and title go under the keys "url" and "title". The sheet is
                    // shown with childFragmentManager, so it belongs to this fragment.
                    arguments = Bundle().apply {
                        putString("url", this@UserInfoFragment.getString(R.string.terms_of_use_url))
                        putString("title", this@UserInfoFragment.getString(R.string.terms_of_use))
                    }
                    show(this@UserInfoFragment.childFragmentManager, null)
                }
            }

        requireView().findViewById<TextView>(R.id.onboarding_user_info_privacy_policy)
            .setOnClickListener {
                OnboardingEventsTracker.trackPrivacyPolicyTapped()
                BottomsheetWebView().run {
                    arguments = Bundle().apply {
                        putString("url", this@UserInfoFragment.getString(R.string.privacy_policy_url))
                        putString("title", this@UserInfoFragment.getString(R.string.privacy_policy))
                    }
                    show(this@UserInfoFragment.childFragmentManager, null)
                }
            }

        requireView().findViewById<FrameLayout>(R.id.onboarding_user_info_image_container)
            .setOnClickListener {
                OnboardingEventsTracker.trackProfilePictureTapped()
                // The picker allows only PNG and JPEG from the gallery, crops, compresses with the
                // value 1024 and caps the result at 1080 by 1080 pixels. Because it is started
                // from this fragment, the result comes back through this fragment's
                // onActivityResult.
                ImagePicker.with(this)
                    .galleryMimeTypes(
                        arrayOf("image/png", "image/jpg", "image/jpeg")
                    )
                    .crop()
                    .compress(1024)
                    .maxResultSize(
                        1080,
                        1080
                    )
                    .start()
            }

        onboardingViewModel?.userProfileImageUploadErrorLiveData?.observe(viewLifecycleOwner) {
            // Null error values are ignored, so only a real message shows a toast.
            if (it != null) {
                Toast.makeText(
                    requireContext(),
                    it,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        onboardingViewModel?.userProfileImageUploadResponseLiveData?.observe(viewLifecycleOwner) {
            // The upload response becomes the profile picture, so the Glide load below shows it
            // when this view is recreated.
            onboardingViewModel?.userProfile?.profilePicture = it
        }
        // This reloads an earlier picture when the view is recreated. Nothing is loaded while
        // profilePicture is null.
        onboardingViewModel?.userProfile?.profilePicture?.let {
            Glide.with(this)
                .load(it)
                .into(requireView().findViewById<CircleImageView>(R.id.onboarding_user_info_image))
        }
    }

    override fun onResume() {
        super.onResume()

        // The ViewModel is scoped to the fragment, so each resume reuses one instance and requests
        // personal info again with the token that runIfAuthenticated supplies.
        val userViewModel = ViewModelProvider(this)[UserViewModel::class.java]
        runIfAuthenticated {
            userViewModel.getUserPersonalInfo(it)
        }

        if (!getSuccessfulLoginToastShown(requireContext())) {
            // The flag is set before any data arrives, so the observer and screen-view event are
            // attached at most once while the stored flag stays true, even if the personal info
            // never comes.
            setSuccessfulLoginToastShown(requireContext(), true)
            userViewModel.userPersonalIdLiveData.observe(this) {
                it?.let {
                    // The toast falls back to the phone number when the email is null or empty,
                    // for example after a login by phone only.
                    if (!it.emailId.isNullOrEmpty()) {
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.logged_successfully_toast, it.emailId),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.logged_successfully_toast, it.phoneNumber),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

            // The screen view is only logged together with the first login toast
            CommonEventsTracker.logScreenViewEvent(
                requireContext(),
                activity?.javaClass?.simpleName,
                this.javaClass.simpleName
            )
        }
    }

    @SuppressLint("CheckResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result code, such as a cancelled pick, changes nothing and tracks nothing.
        if (resultCode == Activity.RESULT_OK) {
            val fileUri = data?.data

            // The picked image is shown immediately, before conversion or upload finish.
            requireView().findViewById<CircleImageView>(R.id.onboarding_user_info_image)
                .setImageURI(fileUri)
            // A new pool of 5 threads with a fair queue bounded at 100 is built for each
            // successful pick, and exactly one task is submitted to it.
            val workQueue: BlockingQueue<Runnable> = ArrayBlockingQueue(100, true)
            val executor = ThreadPoolExecutor(
                5,
                5,
                5000,
                TimeUnit.MILLISECONDS, workQueue
            )
            // androidx toFile throws for a Uri whose scheme is not "file", and !! throws when the
            // result carries no Uri.
            val file = fileUri?.toFile()!!
            // Conversion runs off the main thread; the token check observes LiveData, so it runs
            // back on the main thread. Nothing is uploaded when conversion gives null or no user is
            // authenticated.
            executor.submit {
                val body = onboardingViewModel?.convertBitmapToMultipart(file)
                if (body != null) activity?.runOnUiThread {
                    runIfAuthenticated {
                        onboardingViewModel?.uploadUserProfileImage(body, it)
                    }
                }
            }
            // shutdown refuses further tasks but lets the already submitted conversion run to
            // completion, after which the pool threads end.
            executor.shutdown()
            // This is tracked as soon as the pick succeeds, before the upload result is known.
            OnboardingEventsTracker.trackProfilePictureUpdated()
        }
    }

    override fun hasAllDetailsToProceedNext(): Boolean {
        // Only a null or empty name blocks progress. A name made only of spaces passes, because
        // isNullOrEmpty does not trim.
        if (onboardingViewModel?.userProfile?.name.isNullOrEmpty()) {
            Toast.makeText(
                requireContext(),
                "Missing needed info!",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            return true
        }
        return false
    }

    override fun getTrackingLocationName(): String {
        return ""
    }
}
