package de.weldetia.stashcat_api.crypto;

import de.weldetia.stashcat_api.utils.CryptoUtils;

/**
 * The form in which the password is kept on the device: its SHA-512 in hex, the same hash the
 * private key is encrypted with on the server.
 */
public class PasswordEncoder
{
    public static String encode(String password)
    {
        return CryptoUtils.sha512Hex(password);
    }
}
