package de.weldetia.stashcat.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.Button;

import de.weldetia.stashcat.R;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

/**
 * Activity for trimmer
 */
public class TrimmerActivity extends BaseActivity implements OnTrimVideoListener {
    private K4LVideoTrimmer videoTrimmer;

    /**
     * Listener callback of {@link K4LVideoTrimmer} with a result uri, which is returned to the caller
     * @param intent result uri
     */
    @Override
    public void getResult(Uri intent) {
        // The trimmed video is returned as a string under "uri" with RESULT_OK, so the caller has
        // to parse it back into a Uri.
        Bundle bundle = new Bundle();
        bundle.putString("uri",intent.toString());

        Intent result = new Intent();
        result.putExtras(bundle);
        setResult(RESULT_OK, result);

        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Listener callback of {@link K4LVideoTrimmer} without a result; closes the activity
     */
    @Override
    public void cancelAction() {
        // No result is set here, so the caller receives the default RESULT_CANCELED.
        videoTrimmer.destroy();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer);

        Intent extraIntent = getIntent();
        String path=extraIntent != null? extraIntent.getStringExtra("EXTRA_VIDEO_PATH") : "";

        videoTrimmer = findViewById(R.id.timeLine);
        if (videoTrimmer != null) {
            videoTrimmer.setMaxDuration(60);
            // Registers this activity so the trimmer calls getResult and cancelAction.
            videoTrimmer.setOnTrimVideoListener(this);
            videoTrimmer.setVideoURI(Uri.parse(path));

            // set button text and colors
            Button btnSave = videoTrimmer.findViewById(R.id.btSave);
            // The trimmer layout must contain btSave and btCancel, because both buttons are used
            // without null checks.
            Button btnCancel = videoTrimmer.findViewById(R.id.btCancel);

            btnSave.setText(getString(R.string.nav_item_upload));
            btnCancel.setText(getString(R.string.cancel));

            btnSave.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.toolbar_background));
            btnCancel.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.toolbar_background));
        }
    }
}
