/*
 * Fetches a location's questionnaire and sends a user's answers through the same onboarding
 * endpoints as QuestionnaireApiManager, step for step. The questionnaire stream is exposed here as
 * surveyResponseLiveData, and the log tag is its own. Each method queues an asynchronous call and
 * returns at once, and the callback posts a payload, a success flag or a fixed error message.
 * Callers observe the read-only views while this class alone writes the backing MutableLiveData.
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

class SurveyApiManager{

    private val tag = "SurveyApiManager"
    private val mutableQuestionnaireResponse = MutableLiveData<QuestionnaireResponse?>()
    private val mutableError = MutableLiveData<String?>()
    /**
     * Becomes true on a successful post and null while one is in flight. A failed post leaves it
     * null and sets the error instead.
     */
    private val mutablePostResponse = MutableLiveData<Boolean?>()

    val surveyResponseLiveData: LiveData<QuestionnaireResponse?>
    get() = mutableQuestionnaireResponse

    val errorLiveData: LiveData<String?>
    get() = mutableError

    val postResponseLiveData: LiveData<Boolean?>
    get() = mutablePostResponse

    fun getQuestionsForLocation(token: String, location: Int) {
        // The previous survey value is kept. Only the error message is cleared before the new
        // request.
        mutableError.postValue(null)

        OnboardingServiceProvider().getOnboardingService()
            .getQuestionnaire(token, location)
            .enqueue(object : Callback<QuestionnaireResponse> {
                override fun onFailure(call: Call<QuestionnaireResponse>, t: Throwable) {
                    Log.e(tag, t.localizedMessage ?: "")
                    mutableError.postValue("Fetch Failed, please try again!")
                }

                override fun onResponse(call: Call<QuestionnaireResponse>, response: retrofit2.Response<QuestionnaireResponse>) {
                    // A 2xx reply with no body is treated as a failure.
                    if (response.isSuccessful && response.body() != null) {
                        mutableQuestionnaireResponse.postValue(response.body())
                    } else {
                        // The synthetic exception sends an invalid response down the same logging
                        // and error path as a network failure.
                        onFailure(call, RuntimeException("Invalid Response in onResponse!"))
                    }
                }

            })
    }

    fun postUserResponses(token: String, userResponses: PostUserResponses) {
        // Both streams are cleared so observers can tell this post's outcome apart from an earlier
        // one.
        mutableError.postValue(null)
        mutablePostResponse.postValue(null)

        OnboardingServiceProvider().getOnboardingService()
            .postUserAnswers(token, userResponses)
            .enqueue(object : Callback<Void> {
                // No log is written here, unlike the fetch failure.
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    mutableError.postValue("Something went wrong, please try again!")
                }

                override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
                    // Any non-2xx status is reported with the same message as a transport failure.
                    if (response.isSuccessful) {
                        mutablePostResponse.postValue(true)
                    } else {
                        mutableError.postValue("Something went wrong, please try again!")
                    }
                }
            })

    }


    companion object{
        const val SEEK_LOCATION_ID = 1
        const val SEEK_SURVEY_ID = 1
    }
}
