/*
 * Declares the account endpoints: sign-up, login and OTP verification, password recovery and
 * reset, access-token renewal, account deletion, and reading or saving the profile and goals.
 * Calls made before the user holds a token carry no Authorization header; the others take it as a
 * raw string from the caller.
 */
package com.caltabex.hint.retrofit.user

import com.caltabex.hint.login.server.model.LoginResult
import com.caltabex.hint.reset.server.model.LoggedInUserResetInfo
import com.caltabex.hint.reset.server.model.UserForgotInfo
import com.caltabex.hint.reset.server.model.UserPasswordResponse
import com.caltabex.hint.reset.server.model.UserResetInfo
import com.caltabex.hint.user.server.model.UserGoals
import com.caltabex.hint.user.server.model.UserGoalsUpdated
import com.caltabex.hint.user.server.model.UserInfoResult
import com.caltabex.hint.user.server.model.UserProfile
import com.caltabex.hint.user.server.model.UserProfileBody
import com.caltabex.hint.user.server.model.UserSiginIn
import com.caltabex.hint.user.server.model.UserSignupInfo

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface UserService {

    /**
     * createUserAccount and logIn post to the same path. They differ in body type, in the fixed
     * JSON Content-Type and Accept headers that only logIn adds, and in logIn having a typed
     * response.
     */
    @POST("/api/users/")
    fun createUserAccount(@Body userSignupInfo: UserSignupInfo): Call<Void>

    @POST("/api/users/")
    @Headers("Content-Type: application/json", "Accept: application/json")
    fun logIn(@Body userSiginIn: UserSiginIn): Call<UserSiginIn>

    /**
     * Shares its path with verifyUserRequest. This call sends the sign-in body without a token and
     * parses a LoginResult. The other sends only the token, with no body, and ignores the response
     * body.
     */
    @POST("/api/users/verify_user_account")
    @Headers("Content-Type: application/json", "Accept: application/json")
    fun verifyOTP(@Body userSiginIn: UserSiginIn): Call<LoginResult>

    @POST("/api/users/verify_user_account")
    fun verifyUserRequest(@Header("Authorization") authToken: String): Call<Void>

    @POST("/api/users/forgot_password")
    fun forgotPasswordRequest(@Body userId: UserForgotInfo): Call<UserPasswordResponse>

    /**
     * Shares its path with resetLoggedInUserPasswordRequest. Only the body type differs,
     * UserResetInfo here and LoggedInUserResetInfo there.
     */
    @POST("/api/users/reset_password")
    fun resetPasswordRequest(@Header("Authorization") authToken: String, @Body userId: UserResetInfo): Call<UserPasswordResponse>

    @POST("/api/users/reset_password")
    fun resetLoggedInUserPasswordRequest(@Header("Authorization") authToken: String, @Body userId: LoggedInUserResetInfo): Call<UserPasswordResponse>

    /**
     * Takes no Authorization header. The request body is a LoginResult and the reply is parsed
     * into a new LoginResult.
     */
    @POST("/api/auth/accessToken")
    fun getNewAccessToken(@Body body: LoginResult): Call<LoginResult>

    @DELETE("/api/users/")
    fun deleteUserAccount(@Header("Authorization") token: String): Call<Void>

    @GET("/api/users/me")
    fun getUserInfo(@Header("Authorization") token: String): Call<UserInfoResult>

    /**
     * The version=2 query is fixed in the relative URL, so every profile save sends it.
     */
    @POST("/api/users/profile?version=2")
    fun saveUserProfile(
        @Header("Authorization") token: String,
        @Body body: UserProfileBody
    ): Call<UserProfile>

    @GET("/api/users/profile")
    fun getUserProfile(@Header("Authorization") token: String): Call<UserProfile>

    @GET("/api/goals/")
    fun getUserGoals(@Header("Authorization") token: String): Call<UserGoals>

    @POST("/api/goals/v1")
    fun postUserGoals(
        @Header("Authorization") token: String,
        @Body body: UserGoalsUpdated
    ): Call<UserGoals>

    /**
     * The Long is written into the path in its decimal form, so 1700000000000 gives
     * /api/goals/disableUserGoals/1700000000000.
     */
    @POST("/api/goals/disableUserGoals/{date}")
    fun resetUserGoals(
        @Header("Authorization") token: String,
        @Path("date") date: Long
    ): Call<UserGoals>

}
