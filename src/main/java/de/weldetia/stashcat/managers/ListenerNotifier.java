/*
 * Wraps a ComposerListener in a Runnable whose run calls onPreSend.
 * MessageComposer.notifyBeforeSend schedules it through ViewUtils.runSafely.
 */
package de.weldetia.stashcat.managers;

final class ListenerNotifier implements Runnable {
    private final MessageComposer.ComposerListener listener;

    private ListenerNotifier(MessageComposer.ComposerListener listener) {
        this.listener = listener;
    }

    static Runnable create(MessageComposer.ComposerListener listener) {
        return new ListenerNotifier(listener);
    }

    @Override
    public void run() {
        listener.onPreSend();
    }
}
