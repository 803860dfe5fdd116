package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's instance-id service base class. The push service belongs to another
 * host and cannot be had here; no token is ever refreshed, so onTokenRefresh is only called by
 * whoever starts the app's subclass.
 */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
