/*
 * Empty abstract Application base with no behaviour of its own.
 */
package de.weldetia.stashcat.globals;

import android.app.Application;

public abstract class BaseApp extends Application { }
