package com.caltabex.hint.retrofit.onboarding

import com.caltabex.hint.questionnaire.server.model.PostUserResponses
import com.caltabex.hint.questionnaire.server.model.QuestionnaireResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Onboarding service is used for calling questionnaire related API requests
 */
interface OnboardingService {

    /**
     * Send user responses
     */
    @POST("/api/questionnaire/userresponse")
    fun postUserAnswers(@Header("Authorization") token: String,
                        @Body userResponses: PostUserResponses): Call<Void>

    /**
     * Get user questionnaire
     */
    @GET("/api/questionnaire/response/{location}")
    fun getQuestionnaire(@Header("Authorization") token: String,
                         @Path("location") location: Int): Call<QuestionnaireResponse>
}
