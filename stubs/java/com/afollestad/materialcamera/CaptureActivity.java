package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for MaterialCamera's capture screen (the library is not served, and this host has no
 * camera device). It captures at once, without a preview, into the folder the builder's saveDir
 * gave: a still shot is a 640x480 solid grey JPEG (Bitmap.compress); a video is an MP4 holding only
 * its file-type box (no frames: there is no camera or encoder). As the library does, it returns
 * RESULT_OK with the capture's file URI as the result's data, or RESULT_CANCELED with the failure
 * under MaterialCamera.ERROR_EXTRA when the file cannot be written.
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean stillShot = getIntent().getBooleanExtra(MaterialCamera.STILL_SHOT_EXTRA, false);
        File dir = (File) getIntent().getSerializableExtra(MaterialCamera.SAVE_DIR_EXTRA);
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, stillShot ? "IMG_" + stamp + ".jpg" : "VID_" + stamp + ".mp4");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                if (stillShot) {
                    Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
                    frame.eraseColor(Color.GRAY);
                    frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } else {
                    DataOutputStream box = new DataOutputStream(out);
                    box.writeInt(24); // ftyp box: size, type, major brand, minor version, compatible brands
                    box.writeBytes("ftypisom");
                    box.writeInt(0x200);
                    box.writeBytes("isommp42");
                    box.flush();
                }
            }
            setResult(RESULT_OK, new Intent().setDataAndType(Uri.fromFile(file), stillShot ? "image/jpeg" : "video/mp4"));
        } catch (IOException e) {
            setResult(RESULT_CANCELED, new Intent().putExtra(MaterialCamera.ERROR_EXTRA, e));
        }
        finish();
    }
}
