/*
 * Listener for a transfer: percent progress, a move from temporary to target file, and text
 * messages.
 */
package de.weldetia.stashcat.interfaces;

import java.io.File;

public interface TransferListener {
    void handleProgress(int percent);

    void handleMove(File tempFile, File targetFile);

    void handleMessage(String message);
}
