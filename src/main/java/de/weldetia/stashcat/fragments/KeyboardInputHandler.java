/*
 * Keeps a reference to the LoginFragment it was created for; it declares no listener methods of
 * its own.
 */
package de.weldetia.stashcat.fragments;

import de.weldetia.stashcat.customs.KeyboardEditText;

final class KeyboardInputHandler implements KeyboardEditText.KeyboardListener {
    private final LoginFragment loginFragment;

    KeyboardInputHandler(LoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }
}
