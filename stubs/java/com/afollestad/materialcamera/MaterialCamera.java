package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

/**
 * Stand-in for MaterialCamera's builder (the library is not served, and capturing needs a camera
 * device). Of the settings only the kind of capture (still shot or video) and the folder it is
 * saved in are kept (the others shape the library's camera screen): start opens the stand-in
 * CaptureActivity with them, which writes the capture there and returns it.
 */
public class MaterialCamera {

    /** Result extra holding the exception that ended a failed capture. */
    public static final String ERROR_EXTRA = "mcam_error";
    static final String STILL_SHOT_EXTRA = "mcam_still_shot";
    static final String SAVE_DIR_EXTRA = "mcam_save_dir";

    private final Activity activity;
    private boolean stillShot;
    private File saveDir;

    public MaterialCamera(Activity activity) {
        this.activity = activity;
    }

    public MaterialCamera stillShot() {
        stillShot = true;
        return this;
    }

    public MaterialCamera saveDir(File dir) {
        saveDir = dir;
        return this;
    }

    public MaterialCamera primaryColorAttr(int attr) {
        return this;
    }

    public MaterialCamera allowRetry(boolean allowRetry) {
        return this;
    }

    public MaterialCamera autoSubmit(boolean autoSubmit) {
        return this;
    }

    public MaterialCamera showPortraitWarning(boolean showWarning) {
        return this;
    }

    public MaterialCamera defaultToFrontFacing(boolean frontFacing) {
        return this;
    }

    public MaterialCamera retryExits(boolean exits) {
        return this;
    }

    public MaterialCamera restartTimerOnRetry(boolean restart) {
        return this;
    }

    public MaterialCamera continueTimerInPlayback(boolean continueTimer) {
        return this;
    }

    public MaterialCamera videoEncodingBitRate(int rate) {
        return this;
    }

    public MaterialCamera audioEncodingBitRate(int rate) {
        return this;
    }

    public MaterialCamera videoPreferredAspect(float ratio) {
        return this;
    }

    public MaterialCamera iconRecord(int iconRes) {
        return this;
    }

    public MaterialCamera iconStop(int iconRes) {
        return this;
    }

    public MaterialCamera iconFrontCamera(int iconRes) {
        return this;
    }

    public MaterialCamera iconRearCamera(int iconRes) {
        return this;
    }

    public MaterialCamera iconPlay(int iconRes) {
        return this;
    }

    public MaterialCamera iconPause(int iconRes) {
        return this;
    }

    public MaterialCamera iconRestart(int iconRes) {
        return this;
    }

    public MaterialCamera labelRetry(int stringRes) {
        return this;
    }

    public MaterialCamera labelConfirm(int stringRes) {
        return this;
    }

    public void start(int requestCode) {
        activity.startActivityForResult(new Intent(activity, CaptureActivity.class)
                .putExtra(STILL_SHOT_EXTRA, stillShot).putExtra(SAVE_DIR_EXTRA, saveDir), requestCode);
    }
}
