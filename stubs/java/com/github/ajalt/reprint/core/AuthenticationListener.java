package com.github.ajalt.reprint.core;

/**
 * Stand-in for Reprint's AuthenticationListener (Reprint is not served; fingerprint reading needs
 * a device): the outcome of Reprint.authenticate.
 */
public interface AuthenticationListener {

    void onSuccess(int moduleTag);

    void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage,
                   int moduleTag, int errorCode);
}
