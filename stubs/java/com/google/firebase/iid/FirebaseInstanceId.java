package com.google.firebase.iid;

import java.io.IOException;

/**
 * Stand-in for Firebase's FirebaseInstanceId. Tokens come from the push service of another host,
 * which is not reachable here, so getToken fails the way it does on a device without that
 * service.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
