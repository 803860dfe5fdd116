package com.google.firebase.messaging;

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (the push service belongs to another host
 * and cannot be had here). The app reads none of its members.
 */
public final class RemoteMessage {
}
