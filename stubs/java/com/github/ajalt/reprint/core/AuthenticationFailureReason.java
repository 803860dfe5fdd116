package com.github.ajalt.reprint.core;

/**
 * Stand-in for Reprint's AuthenticationFailureReason (Reprint is not served; fingerprint reading
 * needs a device): why an authentication failed.
 */
public enum AuthenticationFailureReason {
    NO_HARDWARE
}
