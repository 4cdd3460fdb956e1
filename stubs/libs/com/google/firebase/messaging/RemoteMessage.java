// Stand-in for com.google.firebase:firebase-messaging (RemoteMessage), which no registry serves.
// Used by the app as a type only; it carries the message's extras.
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {
    final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
