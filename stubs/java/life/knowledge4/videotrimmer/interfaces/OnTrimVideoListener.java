package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

/**
 * Stand-in for K4LVideoTrimmer's OnTrimVideoListener (the library is not served): the outcome of
 * the trimmer screen.
 */
public interface OnTrimVideoListener {

    void getResult(Uri uri);

    void cancelAction();
}
