/*
 * Empty class in the billing package with no fields or behaviour.
 */
package de.weldetia.stashcat_api.model.billing;

public class Placeholder {
}
