package com.caltabex.hint.common

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.UUID

/**
 * Application entry point that stores itself for code without a Context, then sets up crash
 * reporting, remote config, the process lifecycle observer and notification channels.
 */
class Hint : Application() {

    companion object {
        lateinit var application: Application

        val applicationContext: Application
            get() = application
    }

    override fun onCreate() {
        super.onCreate()
        // Must come first, because later setup such as the lifecycle observer reads
        // Hint.applicationContext. Reading it earlier throws UninitializedPropertyAccessException.
        application = this
        // A new random id is generated on every launch.
        FirebaseCrashlytics.getInstance().setUserId(UUID.randomUUID().toString())
        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        FirebaseRemoteConfigManager.initialize(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(ApplicationLifeCycleObserver())
        NotificationHelper.initNotificationChannels(this)
    }
}
