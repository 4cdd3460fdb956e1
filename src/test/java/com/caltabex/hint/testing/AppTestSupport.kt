package com.caltabex.hint.testing

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import androidx.startup.InitializationProvider
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.billing.PurchasesManager
import com.caltabex.hint.login.LoginManager
import com.caltabex.hint.login.server.AccessTokenManager
import com.caltabex.hint.login.server.model.LoginResult
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import stubserver.setPaid
import java.time.Duration

/**
 * What the job tests share: the server replacement on 127.0.0.1, a user signed in through its
 * one-time-code sign-in, and a bounded wait for answers that arrive on the main looper.
 */
object AppTestSupport {

    /** Started once per sandbox; startHost() points the app's Api.API_BASE_URL setting at it. */
    val server: StubServer by lazy { StubServer.start(0) }

    private val http = OkHttpClient()

    private var providersStarted = false

    /**
     * The host's part that Robolectric leaves out, called at the start of a test: the setting points
     * at this sandbox's server (the system property is shared by every sandbox of the run), and
     * PurchasesManager starts as in a new process. Once per sandbox, as the libraries keep their
     * instances for the process: Retrofit's callbacks go to the main thread as on a device, and the
     * manifest's content provider starts androidx.startup (WorkManager, ProcessLifecycleOwner),
     * since Robolectric creates none.
     */
    fun startHost() {
        System.setProperty("hint.api.base.url", server.baseUrl())
        resetPurchasesFetch()
        closeEarlierScreens()
        if (providersStarted) return
        providersStarted = true
        retrofitCallbacksOnMainThread()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.caltabex.hint.androidx-startup")
    }

    private val screens = mutableSetOf<Activity>()
    private var tracked: Application? = null

    /**
     * As a device does after finish(), and Robolectric leaves out: the screens that earlier tests
     * (another Application of this sandbox) finished are destroyed, with the observers they keep on
     * the app's shared LiveData, such as AccessTokenManager's token. This test's screens are tracked.
     */
    private fun closeEarlierScreens() {
        val app = RuntimeEnvironment.getApplication()
        screens.filter { it.application !== app }.forEach {
            if (it.isFinishing && !it.isDestroyed) InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(it)
            screens.remove(it)
        }
        if (tracked !== app) tracked = app.also { it.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) { screens.add(activity) }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }) }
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

    /**
     * Signs [email] in with the server's one-time code and stores the tokens as LoginManager does. A [tier]
     * ("pro" or "premium") makes the user paid first, so that every fetch the new token starts answers paid.
     */
    fun signIn(context: Context, email: String, tier: String? = null): LoginResult {
        startHost()
        call("POST", "/api/users/", mapOf("email" to email))
        val tokens = call("POST", "/api/users/verify_user_account",
            mapOf("email" to email, "code" to server.lastOtp(email)))!!
        val result = Gson().fromJson(tokens, LoginResult::class.java)
        tier?.let { server.setPaid(result.userID!!, it) }
        LoginManager.setIntroDone(context, true)
        LoginManager.setLoginComplete(context, result)
        resetTokenCache(context)
        return result
    }

    /** [signIn] with a complete profile saved on the server, as onboarding leaves it. */
    fun signInWithProfile(context: Context, email: String, tier: String? = null): LoginResult = signIn(context, email, tier).also {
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

    /**
     * As at a process start, AccessTokenManager's cached token is the stored one: the object
     * outlives a test in Robolectric's sandbox and would otherwise hand on an earlier test's token.
     */
    fun resetTokenCache(context: Context) {
        shadowOf(Looper.getMainLooper()).idle() // values an earlier test posted land first
        AccessTokenManager.accessTokenLiveData.value = AccessTokenManager.getUserAccessToken(context)
    }

    /**
     * As on a new install: Preferences keeps its SharedPreferences in a static that outlives a test
     * in the sandbox, so what earlier tests stored there is cleared; then [resetTokenCache].
     */
    fun freshInstall(context: Context) {
        val field = Preferences::class.java.getDeclaredField("mSharedPrefs").apply { isAccessible = true }
        (field.get(null) as SharedPreferences?)?.edit()?.clear()?.commit()
        resetTokenCache(context)
    }

    /**
     * Lets the main looper's clock run in 100 ms steps (animations, delayed posts, answers) until
     * [activity] starts another activity, and returns that Intent.
     */
    fun nextStarted(activity: Activity, timeoutMs: Long = 15_000): Intent {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            (shadowOf(activity).nextStartedActivity ?: shadowOf(activity.application).nextStartedActivity)?.let { return it }
            check(System.currentTimeMillis() < end) { "${activity.javaClass.simpleName} started nothing" }
            Thread.sleep(20)
        }
    }

    /**
     * As on a device: Retrofit picks its platform once, by the VM's name, and only on Android
     * runs enqueue callbacks on the main thread, where the app's data managers set LiveData
     * values. Robolectric runs on a JVM, so the name is Android's while Retrofit's platform is
     * chosen (once per sandbox; call before the app's first request).
     */
    fun retrofitCallbacksOnMainThread() {
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            Class.forName("retrofit2.Platform")
        } finally {
            System.setProperty("java.vm.name", vm)
        }
    }

    /**
     * As at a process start, PurchasesManager has no store query in flight and no caller waiting:
     * the object outlives a test in Robolectric's sandbox, and a query whose answer was still
     * queued on the main looper when a test ended would keep every later init waiting.
     */
    fun resetPurchasesFetch() {
        for (name in listOf("fetchInProgress", "completionHandlers")) {
            val field = PurchasesManager::class.java.getDeclaredField(name).apply { isAccessible = true }
            val owner = if (java.lang.reflect.Modifier.isStatic(field.modifiers)) null else PurchasesManager
            if (name == "fetchInProgress") field.setBoolean(owner, false) else (field.get(owner) as MutableList<*>).clear()
        }
    }
}
