/*
 * Marker interface with no methods; types implementing it are only tagged.
 */
package de.weldetia.stashcat.interfaces.marker;

public interface Marker2 {
}
