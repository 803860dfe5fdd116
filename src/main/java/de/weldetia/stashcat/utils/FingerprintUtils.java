/*
 * Reports, through Reprint, whether fingerprint hardware exists and at least one fingerprint is
 * enrolled.
 */
package de.weldetia.stashcat.utils;

import com.github.ajalt.reprint.core.Reprint;

public class FingerprintUtils
{
    public static boolean isFingerprintAvailable()
    {
        return Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered();
    }
}
