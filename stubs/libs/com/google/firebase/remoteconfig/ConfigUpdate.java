// Stand-in for com.google.firebase:firebase-config (ConfigUpdate), which no registry serves. Never created here.
package com.google.firebase.remoteconfig;

import java.util.Set;

public abstract class ConfigUpdate {
    public abstract Set<String> getUpdatedKeys();
}
