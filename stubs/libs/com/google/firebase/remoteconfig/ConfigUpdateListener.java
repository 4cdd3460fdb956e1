// Stand-in for com.google.firebase:firebase-config (ConfigUpdateListener), which no registry serves.
package com.google.firebase.remoteconfig;

public interface ConfigUpdateListener {
    void onUpdate(ConfigUpdate configUpdate);

    void onError(FirebaseRemoteConfigException error);
}
