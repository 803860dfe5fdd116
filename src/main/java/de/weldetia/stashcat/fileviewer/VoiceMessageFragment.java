/*
 * Records one voice message from the microphone into a timestamped .m4a file in the temp
 * directory, lets the user play, scrub or delete it, and returns the file path plus a typed note
 * to the calling activity. One record button changes meaning with three flags: with no recording
 * it starts or stops capture, and once hasRecording is set it starts or pauses playback. A
 * main-thread Handler runs two self-reposting one-second tickers that advance the second counters
 * shown on the seek bar and time labels. Stopping a recording creates the MediaPlayer, and the
 * apply menu item is enabled only while a finished recording exists and capture is not running.
 */
package de.weldetia.stashcat.fileviewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.globals.StashPaths;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VoiceMessageFragment
        extends BaseFragment {

    /**
     * Recording cap of 300 seconds. It is passed to MediaRecorder in milliseconds and is also
     * shown as the total time before anything is recorded.
     */
    private final int maxDurationSeconds = 5 * 60;
    private SeekBar seekBar;
    private TextView positionText;
    private TextView durationText;
    private ImageView recordButton;
    private FloatingActionButton deleteButton;
    private MenuItem applyItem;

    private EditText noteField;
    private RelativeLayout recordLayout;
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    private boolean hasRecording = false;
    private boolean isRecording = false;
    private boolean isPlaying = false;
    private Handler handler = new Handler();
    /**
     * Playback position in whole seconds. playTicker advances it, and it is set directly when the
     * user drags the seek bar.
     */
    private int playPosition = 0;
    /**
     * Length of the current take in seconds as counted by recordTicker. After recording stops it
     * becomes the seek bar maximum and the playback total.
     */
    private int elapsedSeconds;
    /**
     * Assigned once in setupViews, so every new take in this fragment writes to the same path.
     */
    File outputFile;

    @Override
    public void navigateBack() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onDestroy() {
        // Drops pending ticker posts so neither runnable touches views after destruction. Clearing
        // the flags also stops any ticker that is already running from posting itself again.
        handler.removeCallbacksAndMessages(null);
        isRecording = false;
        isPlaying = false;
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is never called and the apply action is missing.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items contributed by the host or other fragments so only this menu shows. The
        // apply item starts disabled until a recording exists.
        menu.clear();
        inflater.inflate(R.menu.menu_create_chan, menu);

        applyItem = menu.findItem(R.id.action_apply);
        applyItem.setOnMenuItemClickListener((item) -> {
            finishWithResult();
            return true;
        });

        setApplyEnabled(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_audio_record, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);
    }

    public void setupViews(View view) {
        // Keeps the keyboard hidden at start and resizes the layout when it opens, so the note
        // field stays reachable.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Assumes the host is a TopBarActivity. All view lookups and listener setup below run only
        // when it has an action bar; otherwise the view fields stay null.
        ActionBar actionBar = ((TopBarActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getText(R.string.voice_message));

            //Creating temp folders, in case they don't exists
            if (!StashPaths.tmpDir.exists()) {
                // TODO creating folders not in fragments!
                boolean generated = StashPaths.tmpDir.mkdirs();
                StashLog.d(screenTag, "temp folder did not exist\ntmp folder created - %s", generated);
            } else {
                StashLog.d(screenTag, "temp folder exists");
            }

            // The millisecond timestamp gives each fragment instance its own file name inside
            // tmpDir.
            String outputFileString = "VoiceMessage" + System.currentTimeMillis() + ".m4a";
            outputFile = new File(StashPaths.tmpDir, outputFileString);

            seekBar = (SeekBar) view.findViewById(R.id.sk_play);
            positionText = (TextView) view.findViewById(R.id.tv_sk_actual);
            durationText = (TextView) view.findViewById(R.id.tv_sk_max);
            recordButton = (ImageView) view.findViewById(R.id.fab_rec);
            recordLayout = (RelativeLayout) view.findViewById(R.id.rl_rec);
            deleteButton = (FloatingActionButton) view.findViewById(R.id.fab_delete);
            noteField = (EditText) view.findViewById(R.id.et_note);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The fromUser check matters because updateTime calls setProgress, which also
                    // fires this callback. Progress is in seconds, so a drag to 12 seeks the
                    // player to 12000 ms.
                    if (player != null && fromUser) {
                        playPosition = progress;
                        updateTime(playPosition, elapsedSeconds);
                        player.seekTo(progress * 1000);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Seeking stays off until stopRecording has produced a playable file.
            seekBar.setEnabled(false);

            recordLayout.setOnClickListener(clickListener);
            deleteButton.setOnClickListener(clickListener);

            setDeleteEnabled(false);
            // Shows 00:00 of 05:00 before the first take.
            updateTime(elapsedSeconds, maxDurationSeconds);
            updateButtons();
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The same layout records or plays depending on hasRecording. The trailing
            // updateButtons refreshes the icon and apply state after any click.
            if (v == recordLayout) {
                if (!hasRecording) {
                    toggleRecording();
                } else {
                    togglePlayback();
                }
            } else if (v == deleteButton) {
                deleteRecording();
            }
            updateButtons();
        }
    };

    private void toggleRecording() {
        if (!isRecording) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    /**
     * Counts wall-clock seconds by posting itself every 1000 ms while isRecording is true, not by
     * asking the recorder. It stops when the flag clears or its callbacks are removed.
     */
    Runnable recordTicker = new Runnable() {
        @Override
        public void run() {
            if (isRecording) {
                elapsedSeconds++;
                updateTime(elapsedSeconds, maxDurationSeconds);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Same pattern as recordTicker for playback. It counts seconds itself rather than reading the
     * player's current position.
     */
    Runnable playTicker = new Runnable() {
        @Override
        public void run() {
            if (isPlaying) {
                playPosition++;
                updateTime(playPosition, elapsedSeconds);
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void updateTime(int positionSeconds, int totalTimeSeconds) {
        // Formats a second count as minutes:seconds by treating it as an offset from the epoch in
        // UTC, so the local zone adds no hours. For example, 75 gives 01:15. Minutes would wrap
        // past 59, but the 300-second cap keeps values below that. The seek bar progress and max
        // use the same seconds.
        DateFormat sdf = new SimpleDateFormat("mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        positionText.setText(sdf.format(new Date(positionSeconds * 1000)));
        seekBar.setProgress(positionSeconds);
        seekBar.setMax(totalTimeSeconds);
        durationText.setText(sdf.format(new Date(totalTimeSeconds * 1000)));
    }

    private void setApplyEnabled(boolean applyEnabled) {
        if (applyItem != null) {
            applyItem.setEnabled(applyEnabled);
            Drawable icon = applyItem.getIcon();
            if (!applyEnabled) {
                icon.setAlpha(76); // enabled: 255, disabled: 76
            } else {
                icon.setAlpha(255);
            }
        }
    }

    private void setDeleteEnabled(boolean deleteEnabled) {
        deleteButton.setEnabled(deleteEnabled);
        deleteButton.setAlpha(deleteEnabled ? 1.0f : 0.33f);
    }


    private void togglePlayback() {
        if (!isPlaying) {
            startPlayback();
        } else {
            pausePlayback();
        }
    }

    private void startRecording() {
        // A fresh recorder is built for every take. MediaRecorder needs the source, then the
        // output format, then the file and encoder, all set before prepare. This configures mono
        // AAC at 44.1 kHz and 96 kbit/s.
        recorder = new MediaRecorder();
        setDeleteEnabled(false);
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(outputFile.toString());
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioChannels(1);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(96000);
        recorder.setMaxDuration(maxDurationSeconds * 1000);
        // When the 300-second cap is hit, the take is stopped the same way a tap would stop it,
        // and the icons are refreshed.
        recorder.setOnInfoListener((mr, what, extra) -> {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                StashLog.e(screenTag, "Maximum Duration Reached - Recording stopped");
                stopRecording();

                updateButtons();
            }
        });

        try {
            recorder.prepare();
            StashLog.d(screenTag, "prepare() success");
        } catch (IOException e) {
            // On a prepare failure the recorder is discarded and hasRecording is left unchanged,
            // so the button stays in record mode.
            StashLog.a(screenTag, "prepare() failed");
            StashLog.a(screenTag, Log.getStackTraceString(e));
            isRecording = false;
            recorder.release();
            recorder = null;
            return;
        }

        // handler.post runs the first tick at once, so the counter already reads 1 right after
        // recording begins.
        elapsedSeconds = 0;
        seekBar.setProgress(elapsedSeconds);
        recorder.start();
        isRecording = true;

        handler.post(recordTicker);
    }

    private void stopRecording() {
        try {
            // MediaRecorder.stop throws a RuntimeException when nothing valid was captured, for
            // example when stopped right after start. That path deletes the file and restores the
            // empty 00:00/05:00 state, with hasRecording still false.
            recorder.stop();
        } catch (RuntimeException e) {
            StashLog.a(screenTag, "stop() failed");
            StashLog.a(screenTag, Log.getStackTraceString(e));
            recorder.release();
            recorder = null;
            isRecording = false;
            handler.removeCallbacks(recordTicker);
            outputFile.delete();
            updateTime(0, maxDurationSeconds);
            return;
        }
        recorder.release(); // TODO: reinitialize?
        recorder = null;
        isRecording = false;
        // hasRecording switches the shared button to playback, and the counted length becomes the
        // new total.
        hasRecording = true;
        updateTime(0, elapsedSeconds);

        handler.removeCallbacks(recordTicker);
        seekBar.setEnabled(true);

        // The player is prepared here so startPlayback can call start directly. If preparation
        // fails, the player object still exists but isPlaying stays false.
        preparePlayer();
        setDeleteEnabled(true);
    }

    private void preparePlayer() {
        player = new MediaPlayer();
        try {
            player.setDataSource(outputFile.getAbsolutePath());
            player.prepare();
        } catch (IOException e) {
            StashLog.a(screenTag, "prepare() failed");
            StashLog.a(screenTag, Log.getStackTraceString(e));
            isPlaying = false;
        }
    }

    /**
     * Expects a non-null player. It is called from deleteRecording and finishWithResult.
     */
    private void releasePlayer() {
        player.release();
        player = null;
        seekBar.setEnabled(false);
    }

    private void startPlayback() {
        isPlaying = true;
        player.start();
        // On completion the position returns to 0 and the ticker stops, so the next tap on play
        // starts from the beginning.
        player.setOnCompletionListener(mp -> {
            isPlaying = false;
            playPosition = 0;
            handler.removeCallbacks(playTicker);
            updateTime(playPosition, elapsedSeconds);

            updateButtons();
            setDeleteEnabled(true);
        });

        // Resuming after a pause continues counting from the kept playPosition. The immediate post
        // adds one second at once.
        handler.post(playTicker);
    }

    private void pausePlayback() {
        player.pause();
        isPlaying = false;
        handler.removeCallbacks(playTicker);
        setDeleteEnabled(true);
    }

    private void deleteRecording() {
        // Does nothing when the file is missing. Otherwise pausePlayback halts the player and
        // ticker first, then the file is deleted and the player released, returning the button to
        // record mode.
        if (outputFile.exists()) {
            pausePlayback();
            // TODO dialog
            outputFile.delete();
            hasRecording = false;
            updateTime(0, maxDurationSeconds);
            seekBar.setEnabled(false);
            releasePlayer();
            isPlaying = false;
            playPosition = 0;
            handler.removeCallbacks(playTicker);
            updateButtons();
            setDeleteEnabled(false);
        }
    }

    private void updateButtons() {
        int fabIcon;
        // Icon choice: stop while the first take is recording; play when a take exists and is
        // idle; pause while it plays; record in every other case.
        if (!hasRecording && isRecording) {
            fabIcon = R.drawable.ic_stop_white_24px;
        } else if (hasRecording) {

            if (!isRecording && !isPlaying) {
                fabIcon = R.drawable.ic_play_arrow_white_24px;
            } else if (!isRecording) {
                fabIcon = R.drawable.ic_pause_white_24px;
            } else {
                fabIcon = R.drawable.ic_fiber_manual_record_white_24px;
            }
        } else {
            fabIcon = R.drawable.ic_fiber_manual_record_white_24px;
        }
        Drawable image = VectorDrawableCompat.create(getResources(), fabIcon, null);
        recordButton.setImageDrawable(image);

        // Apply requires a finished take and no capture in progress.
        setApplyEnabled(hasRecording && !isRecording);

    }

    private void returnResult() {
        Bundle result = new Bundle();
        // The "uri" key holds the absolute file path, and "message" holds the note text, returned
        // with RESULT_OK.
        result.putString("uri", outputFile.getAbsolutePath());
        result.putString("message", noteField.getText().toString());

        Intent resultIntent = new Intent();
        resultIntent.putExtras(result);

        getActivity().setResult(Activity.RESULT_OK, resultIntent);
    }

    /**
     * The result is set before finish so the caller receives it, and the player is released after
     * finish is requested.
     */
    private void finishWithResult() {
        if (getActivity() != null) {
            returnResult();
            getActivity().finish();
            releasePlayer();
        }
    }
}
