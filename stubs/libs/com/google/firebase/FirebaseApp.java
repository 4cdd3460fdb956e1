// Stand-in for com.google.firebase:firebase-common (FirebaseApp), which no registry serves.
// It only keeps the application context that the other Firebase stand-ins read.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context applicationContext;

    private FirebaseApp(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Each call keeps the newest context, so a re-created Application (as in tests) is used. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context);
        Log.i("FirebaseApp", "initializeApp " + context.getPackageName());
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
