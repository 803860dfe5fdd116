/*
 * Names the client platforms as plain constants with no text attached.
 */
package de.weldetia.stashcat_api.model.f;

public enum ClientPlatform {
    ANDROID,
    IOS,
    BLACKBERRY,
    WEB,
    WINDOWS_DESKTOP,
    MAC_DESKTOP,
    UNKNOWN
}
