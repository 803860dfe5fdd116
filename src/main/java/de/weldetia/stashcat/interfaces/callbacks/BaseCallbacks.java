/*
 * Holder for nested callback interfaces; supplies a start/finish listener to subclasses.
 */
package de.weldetia.stashcat.interfaces.callbacks;

public class BaseCallbacks {

    public interface BaseStateListener {
        void onStarted();

        void onFinished();
    }
}
