/*
 * Single-method callback that accepts a value of any type as Object.
 */
package de.weldetia.stashcat.interfaces;

public interface ValueCallback {
    void accept(Object value);
}
