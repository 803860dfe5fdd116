package de.weldetia.stashcat.interfaces.callbacks;

/**
 * Receives the actions of an ActionModeHolder's menu; a screen overrides the ones it offers.
 */
public interface ActionModeCallback {
}
