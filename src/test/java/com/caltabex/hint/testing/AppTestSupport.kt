package com.caltabex.hint.testing

import android.content.Context
import android.os.Looper
import androidx.startup.InitializationProvider
import com.caltabex.hint.login.LoginManager
import com.caltabex.hint.login.server.model.LoginResult
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * What the job tests share: the server replacement on 127.0.0.1, a user signed in through its
 * one-time-code sign-in, and a bounded wait for answers that arrive on the main looper.
 */
object AppTestSupport {

    /** Started once; the app's Api.API_BASE_URL setting points at it. */
    val server: StubServer by lazy {
        StubServer.start(0).also { System.setProperty("hint.api.base.url", it.baseUrl()) }
    }

    private val http = OkHttpClient()

    private var providersStarted = false

    /**
     * The host's part that Robolectric leaves out: it creates no content provider of the manifest,
     * so androidx.startup (WorkManager, ProcessLifecycleOwner) is started here, once per sandbox,
     * as the libraries keep their instances for the process.
     */
    fun startHost() {
        if (providersStarted) return
        providersStarted = true
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.caltabex.hint.androidx-startup")
    }

    /** Calls the server as the app would, outside the app; returns the JSON answer. */
    fun call(method: String, path: String, body: Any? = null, token: String? = null): JsonObject? {
        val request = Request.Builder().url(server.baseUrl() + path)
            .method(method, body?.let { Gson().toJson(it).toRequestBody("application/json".toMediaType()) })
        token?.let { request.header("Authorization", "Bearer $it") }
        http.newCall(request.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            check(response.isSuccessful) { "$method $path: ${response.code} $text" }
            return if (text.startsWith("{")) Gson().fromJson(text, JsonObject::class.java) else null
        }
    }

    /** Signs [email] in with the server's one-time code and stores the tokens as LoginManager does. */
    fun signIn(context: Context, email: String): LoginResult {
        startHost()
        call("POST", "/api/users/", mapOf("email" to email))
        val tokens = call("POST", "/api/users/verify_user_account",
            mapOf("email" to email, "code" to server.lastOtp(email)))!!
        val result = Gson().fromJson(tokens, LoginResult::class.java)
        LoginManager.setIntroDone(context, true)
        LoginManager.setLoginComplete(context, result)
        return result
    }

    /** [signIn] with a complete profile saved on the server, as onboarding leaves it. */
    fun signInWithProfile(context: Context, email: String): LoginResult = signIn(context, email).also {
        call("POST", "/api/users/profile?version=2", mapOf("userProfile" to mapOf(
            "name" to "Asha", "unitSystem" to "metric", "activityLevel" to "medium", "gender" to "female",
            "height" to 165, "weight" to 60, "dob" to "01-15-1990", "dietPreference" to "vegetarian",
            "interests" to listOf("weight_loss"), "healthConditions" to listOf("none"))), it.accessToken)
    }

    /** Runs the main looper until [done] holds, for at most [timeoutMs] of real time. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }
}
