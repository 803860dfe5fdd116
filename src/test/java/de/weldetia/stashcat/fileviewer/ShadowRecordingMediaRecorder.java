package de.weldetia.stashcat.fileviewer;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test-only: Robolectric's MediaRecorder records nothing, so the file a device's recorder leaves
 * at its output path never exists; this one writes a few bytes of "audio" there when it stops.
 */
@Implements(MediaRecorder.class)
public class ShadowRecordingMediaRecorder extends ShadowMediaRecorder {

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(new byte[]{0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
