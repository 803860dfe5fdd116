package de.weldetia.stashcat.utils;

import com.github.ajalt.reprint.a.c_2;

public class FingerprintUtils
{
    public static boolean isFingerprintAvailable()
    {
        // Both checks must hold; the second runs only if the first returns true.
        return c_2.a() && c_2.b();
    }
}
