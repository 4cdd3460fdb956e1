// Stand-in for com.google.firebase:firebase-config (ConfigUpdateListenerRegistration), which no registry serves.
package com.google.firebase.remoteconfig;

public interface ConfigUpdateListenerRegistration {
    void remove();
}
