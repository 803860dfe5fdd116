/*
 * Callback that receives a result either as a File or as a path string.
 */
package de.weldetia.stashcat.interfaces;

import java.io.File;

public interface FileCallback {
    void handleFile(File file);

    void handlePath(String path);
}
