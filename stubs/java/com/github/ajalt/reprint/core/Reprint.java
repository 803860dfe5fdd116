package com.github.ajalt.reprint.core;

import android.content.Context;

/**
 * Stand-in for Reprint (fingerprint authentication; not served, and reading fingerprints needs a
 * device). This host has no fingerprint hardware: no module is registered, so the app takes its
 * PIN path, and authenticate fails at once as it does on a device without a sensor.
 */
public class Reprint {

    private Reprint() {
    }

    public static void initialize(Context context) {
    }

    public static boolean isHardwarePresent() {
        return false;
    }

    public static boolean hasFingerprintRegistered() {
        return false;
    }

    public static void authenticate(AuthenticationListener listener) {
        listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true,
                "Fingerprint hardware not available", 0, 0);
    }

    public static void cancelAuthentication() {
    }
}
