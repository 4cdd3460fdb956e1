/*
 * Stores the access and refresh tokens in preferences and publishes the current access token
 * through one shared LiveData. validateUserAccessToken hands back that LiveData with the stored
 * token when it has not expired, and otherwise calls getNewAccessToken. That call clears the
 * value, sends the stored refresh token to the user service, and then posts the new token or the
 * stored one, or logs the user out. While the shared value is null or empty, later refresh
 * requests return the same LiveData without starting another request, so callers all observe one
 * result.
 */
package com.caltabex.hint.login.server

import android.content.Context
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.caltabex.hint.common.Hint
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.common.Utils
import com.caltabex.hint.login.AccessTokenEventsTracker
import com.caltabex.hint.login.LoginManager
import com.caltabex.hint.login.server.model.LoginResult
import com.caltabex.hint.retrofit.user.UserServiceProvider

import java.io.IOException
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object AccessTokenManager {
    private const val ACCESS_TOKEN = "ACCESS_TOKEN"
    private const val REFRESH_TOKEN = "REFRESH_TOKEN"
    private const val LAST_REFRESHED_TIME = "LAST_REFRESHED_TIME"
    /**
     * Read from preferences once, when the object is first used, and 0 when nothing was saved.
     */
    var lastRefreshTimeStamp =
        Preferences.getPrefValue(Hint.applicationContext, LAST_REFRESHED_TIME, 0L)

    val accessTokenLiveData = MutableLiveData<String>()

    private val tag = "AccessTokenManager"

    init {
        // postValue delivers on the main loop, so a value read made just after first use can still
        // see null.
        accessTokenLiveData.postValue(getUserAccessToken(Hint.applicationContext))
    }

    fun getUserAccessToken(context: Context): String? {
        // A stored empty string is reported as null, so callers treat it as no token.
        return Preferences.getPrefString(context, ACCESS_TOKEN)?.ifEmpty { null }
    }

    private fun getCurrentRefreshToken(context: Context): String? {
        return Preferences.getPrefString(context, REFRESH_TOKEN)
    }

    /**
     * Must run on the main thread, because LiveData.setValue below throws on any other thread.
     */
    fun getNewAccessToken(): LiveData<String> {
        val liveData = accessTokenLiveData
        // An empty value means a refresh has already cleared the token and is running
        if (liveData.value.isNullOrEmpty()) {
            // This branch is also taken when no token is stored, so nothing is requested in that
            // case.
            Log.d(tag, "Token refresh already in progress!")
            return liveData
        }
        Log.d(tag, "Token refresh started!")
        liveData.value = null

        // Kept so the failure branch can track the refresh token that was sent.
        val refreshToken = getCurrentRefreshToken(Hint.applicationContext)
        UserServiceProvider().getUserService().getNewAccessToken(
            LoginResult(
                null,
                getCurrentRefreshToken(Hint.applicationContext),
                null,
                null
            )
        ).enqueue(object : Callback<LoginResult> {
            override fun onResponse(call: Call<LoginResult>, response: Response<LoginResult>) {
                if (response.isSuccessful) {
                    // A successful response with no body falls to the elvis branch, which releases
                    // waiting observers with the stored token.
                    response.body()?.also {
                        Log.d(tag, "Token refreshing successfully completed!")
                        // Tracks the refresh token returned by the server, not the one that was
                        // sent.
                        AccessTokenEventsTracker.trackAccessTokenRefreshed(it.refreshToken ?: "")
                        lastRefreshTimeStamp = System.currentTimeMillis()
                        Preferences.setPrefValue(
                            Hint.applicationContext,
                            LAST_REFRESHED_TIME,
                            lastRefreshTimeStamp
                        )
                        LoginManager.setLoginComplete(Hint.applicationContext, it)
                        liveData.postValue(it.accessToken)
                    } ?: liveData.postValue(getUserAccessToken(Hint.applicationContext))
                } else {
                    Log.d(tag, "Token onResponse failure")
                    AccessTokenEventsTracker.trackAccessTokenRefreshFailed(refreshToken ?: "")
                    // Only 401 and 404 log the user out; this branch posts nothing to the LiveData
                    // itself.
                    if (response.code() == 401 || response.code() == 404) {
                        Log.d(tag, "Logging out user")
                        LoginManager.logoutUser(Hint.applicationContext)
                    } else {
                        // Other HTTP errors keep the stored session and give waiting observers the
                        // stored token.
                        liveData.postValue(getUserAccessToken(Hint.applicationContext))
                    }
                }
            }

            override fun onFailure(call: Call<LoginResult>, t: Throwable) {
                Log.d(tag, "Token refresh failure")
                if (t is IOException) {
                    // A network failure keeps the stored session and releases waiting callers.
                    liveData.postValue(getUserAccessToken(Hint.applicationContext))
                } else {
                    // Any other failure logs the user out and ends the process with exit code 0.
                    LoginManager.logoutUser(Hint.applicationContext)
                    exitProcess(0)
                }
            }
        })
        return liveData
    }

    private fun shouldRefreshUserToken(): Boolean {
        getUserAccessToken(Hint.applicationContext)?.also {
            val expirationTime = Utils.getExpirationTimeInMillisFromToken(it)
            // Expiration is in milliseconds; a time already past asks for a refresh.
            if (expirationTime < System.currentTimeMillis()) {
                return true
            } else {
                val expirationCalendar = Calendar.getInstance().apply {
                    timeInMillis = expirationTime
                }

                val should = expirationCalendar.timeInMillis <= System.currentTimeMillis()
                Log.d(
                    "getTimeToRefreshUserTokenInSeconds",
                    getTimeToRefreshUserTokenInSeconds().toString()
                )
                return should
            }
        }
        // Reached only when no token is stored.
        return true
    }

    private fun getTimeInMsFromToken(exp: String): Long {
        val tokens = exp.split(".")
        // split always returns at least one element, so the first part is used: "12.5" gives 12
        // and then 12000 ms. A part that is not a number throws NumberFormatException.
        val tokenDate = if (tokens.isNotEmpty()) tokens[0].toLong() else exp.toLong()
        return tokenDate * 1000
    }

    /**
     * Used only for the log line in shouldRefreshUserToken. With a future expiry it returns whole
     * seconds left, so 90,500 ms gives 90. When the token is expired or missing, it returns the
     * current time in milliseconds plus 1000.
     */
    private fun getTimeToRefreshUserTokenInSeconds(): Long {
        val dateInSeconds = System.currentTimeMillis()
        getUserAccessToken(Hint.applicationContext)?.also {
            val expirationTime = Utils.getExpirationTimeInMillisFromToken(it)
            if (expirationTime < System.currentTimeMillis()) {
                return dateInSeconds + 1000
            } else {
                val expirationCalendar = Calendar.getInstance().apply {
                    timeInMillis = expirationTime
                }
                if (dateInSeconds >= expirationCalendar.timeInMillis) return 0
                return TimeUnit.MILLISECONDS.toSeconds(
                    (expirationCalendar.timeInMillis) - dateInSeconds
                )
            }
        }
        return dateInSeconds + 1000
    }

    fun validateUserAccessToken(context: Context): LiveData<String> {
        val liveData: LiveData<String>
        val token = getUserAccessToken(context)

        if (token.isNullOrEmpty() || shouldRefreshUserToken()) {
            Log.d(tag, "Need a refresh on the token, starting it!")
            liveData = getNewAccessToken()
        } else {
            //return the cached token
            if (accessTokenLiveData.value != token) {
                // Set at once on the main thread, so an observer attached right after this call
                // gets the stored token and never the previous one.
                if (Looper.myLooper() == Looper.getMainLooper()) accessTokenLiveData.value = token
                else accessTokenLiveData.postValue(token)
            }
            Log.d(
                tag,
                "Need not refresh the token, returning current token!"
            )
            liveData = accessTokenLiveData
        }
        return liveData
    }

    /**
     * Writes only the preferences, so observers see the new token once validateUserAccessToken or
     * a refresh sets the LiveData.
     */
    fun setTokens(context: Context, accessToken: String, refreshToken: String) {
        Preferences.setPrefValue(context, ACCESS_TOKEN, accessToken)
        Preferences.setPrefValue(context, REFRESH_TOKEN, refreshToken)
    }
}
