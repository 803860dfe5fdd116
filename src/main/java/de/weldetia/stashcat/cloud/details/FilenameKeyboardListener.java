/*
 * Keyboard listener for the filename editor, holding the details panel that created it.
 */
package de.weldetia.stashcat.cloud.details;

import de.weldetia.stashcat.customs.KeyboardEditText;

final class FilenameKeyboardListener implements KeyboardEditText.KeyboardListener
{
    private final FileDetailsPanel outerPanel;

    FilenameKeyboardListener(FileDetailsPanel self) {
        this.outerPanel = self;
    }
}
