/*
 * Fetches a location's questionnaire and sends a user's answers through the onboarding service,
 * and reports the results through three LiveData streams. Each method queues an asynchronous
 * request and returns at once. Its callback later posts either the payload or a fixed error
 * message. Observers read the public read-only views, and only this class writes the backing
 * MutableLiveData. Both methods clear the error stream before sending, so a message from an
 * earlier call does not stay on screen.
 */
package com.caltabex.hint.questionnaire.server

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.caltabex.hint.questionnaire.server.model.PostUserResponses
import com.caltabex.hint.questionnaire.server.model.QuestionnaireResponse
import com.caltabex.hint.retrofit.onboarding.OnboardingServiceProvider
import retrofit2.Call
import retrofit2.Callback

class QuestionnaireApiManager{

    private val tag = "QuestionnaireApiManager"
    private val mutableQuestionnaireResponse = MutableLiveData<QuestionnaireResponse?>()
    private val mutableError = MutableLiveData<String?>()
    /**
     * Holds true after a successful post and null while a post is pending. False is never posted,
     * because failures go to the error stream.
     */
    private val mutablePostResponse = MutableLiveData<Boolean?>()

    val questionnaireResponseLiveData: LiveData<QuestionnaireResponse?>
    get() = mutableQuestionnaireResponse

    val errorLiveData: LiveData<String?>
    get() = mutableError

    val postResponseLiveData: LiveData<Boolean?>
    get() = mutablePostResponse

    fun getQuestionsForLocation(token: String, location: Int) {
        // Only the error is reset. The questionnaire fetched before stays in place until a new one
        // arrives.
        mutableError.postValue(null)

        OnboardingServiceProvider().getOnboardingService()
            .getQuestionnaire(token, location)
            .enqueue(object : Callback<QuestionnaireResponse> {
                override fun onFailure(call: Call<QuestionnaireResponse>, t: Throwable) {
                    Log.e(tag, t.localizedMessage ?: "")
                    mutableError.postValue("Fetch Failed, please try again!")
                }

                override fun onResponse(call: Call<QuestionnaireResponse>, response: retrofit2.Response<QuestionnaireResponse>) {
                    // A 2xx status with no body counts as a failure, not as an empty
                    // questionnaire.
                    if (response.isSuccessful && response.body() != null) {
                        mutableQuestionnaireResponse.postValue(response.body())
                    } else {
                        // Passing the case to onFailure makes a bad response log and report just
                        // like a network error.
                        onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                    }
                }

            })
    }

    fun postUserResponses(token: String, userResponses: PostUserResponses) {
        mutableError.postValue(null)
        // Resetting to null means that a true seen afterwards comes from this post, not from an
        // earlier one.
        mutablePostResponse.postValue(null)

        OnboardingServiceProvider().getOnboardingService()
            .postUserAnswers(token, userResponses)
            .enqueue(object : Callback<Void> {
                // Unlike the fetch, a transport failure here is not logged.
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    mutableError.postValue("Something went wrong, please try again!")
                }

                override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                    // Only the status is checked, since a Void response has no body to inspect.
                    if (response.isSuccessful) {
                        mutablePostResponse.postValue(true)
                    } else {
                        mutableError.postValue("Something went wrong, please try again!")
                    }
                }
            })

    }
}
