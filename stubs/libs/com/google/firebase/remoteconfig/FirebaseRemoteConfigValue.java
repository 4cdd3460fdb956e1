// Stand-in for com.google.firebase:firebase-config (FirebaseRemoteConfigValue), which no registry serves.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    String asString();

    long asLong();

    double asDouble();

    boolean asBoolean();
}
