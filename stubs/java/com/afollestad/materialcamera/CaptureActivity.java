package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for MaterialCamera's capture screen (the library is not served, and capturing needs a
 * camera device, which this host lacks). It closes at once and returns no capture: the result is
 * RESULT_CANCELED with the failure under MaterialCamera.ERROR_EXTRA, as the library reports a
 * camera that cannot be opened.
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra(MaterialCamera.ERROR_EXTRA,
                new Exception("No camera available on this device")));
        finish();
    }
}
