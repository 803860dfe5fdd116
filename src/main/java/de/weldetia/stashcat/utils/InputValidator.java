package de.weldetia.stashcat.utils;

/**
 * Checks user input before it is sent to the server.
 */
public class InputValidator {

    /**
     * A login key (scanned QR code or typed key) is one word: not empty and free of white space.
     */
    public static boolean isValidKey(String key) {
        if (key == null || key.isEmpty()) {
            return false;
        }
        for (int i = 0; i < key.length(); i++) {
            if (Character.isWhitespace(key.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
