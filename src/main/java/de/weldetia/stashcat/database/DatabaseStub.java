/*
 * Declares an empty public class with no fields or methods.
 */
package de.weldetia.stashcat.database;

public class DatabaseStub {
}
