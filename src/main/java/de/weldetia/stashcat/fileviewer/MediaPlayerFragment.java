/*
 * Plays a local audio or video file with ExoPlayer, using the cloud file info for the title and
 * for decryption. newInstance does not return a fragment: it returns a bundle that names this
 * class and carries the local file and file info under "params", which initArguments reads back.
 * isReadyToSetup classifies the file by extension and rejects formats outside the supported list.
 * setupViews sets up the views and builds the player. onPause stores the position and play state
 * and releases the player. onResume either decrypts the file first and then builds the player, or
 * rebuilds it if it was released. When the player becomes ready, a listener seeks to the stored
 * position and auto-starts playback at most once per stored state. Starting playback cancels the
 * app lock timer, and reaching the end schedules the lock again.
 */
package de.weldetia.stashcat.fileviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.base.BaseContentFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.interfaces.AppLockWatcher;
import de.weldetia.stashcat.other.GlideHelper;
import de.weldetia.stashcat.utils.FileEncryption;
import de.weldetia.stashcat.utils.FileTypes;
import de.weldetia.stashcat.utils.ViewUtils;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.File;

public class MediaPlayerFragment extends BaseContentFragment {

    /**
     * Log tag passed to every StashLog call in this class.
     */
    private String tag = MediaPlayerFragment.class.getSimpleName();
    /**
     * Plain local file to play; it may not exist yet while only its encrypted copy is on disk.
     */
    private File file;
    private de.weldetia.stashcat_api.model.cloud.File cloudFile;
    private SimpleExoPlayerView playerView;
    private ImageView coverImage;
    private ActionBar actionBar;
    /**
     * Null after onPause releases it; initPlayer releases any existing instance before building a
     * new one.
     */
    private com.google.android.exoplayer2.SimpleExoPlayer player = null;

    /**
     * True at first, so the first ready state starts playback; after onPause it holds whether the
     * player was playing at that moment.
     */
    private boolean shouldAutoStart = true;
    private FileTypes.FileType fileType = FileTypes.FileType.NONE;
    /**
     * Position in milliseconds to restore; -1 means none. onPause sets it and the next ready state
     * consumes it.
     */
    private long resumePosition = -1L;

    /**
     * Creates the arguments for this fragment
     *
     * @param file      the local {@link File}
     * @param fileInfo  the {@link de.weldetia.stashcat_api.model.cloud.File} containing the fileinfo
     * @return A Bundle with the target fragment class and its parameters
     */
    public static Bundle newInstance(File file, de.weldetia.stashcat_api.model.cloud.File fileInfo) {
        Bundle params = new Bundle();
        params.putParcelable("fileInfo", fileInfo);
        params.putSerializable("file", file);

        Bundle newInstanceArgs = new Bundle();
        // The target class is stored as a Serializable next to the nested "params" bundle.
        newInstanceArgs.putSerializable("targetFragment", MediaPlayerFragment.class);
        newInstanceArgs.putBundle("params", params);

        return newInstanceArgs;
    }

    @Override
    protected void initArguments(@NonNull Bundle args) {
        // These keys must match the ones written by newInstance.
        cloudFile = (de.weldetia.stashcat_api.model.cloud.File) args.getParcelable("fileInfo");
        file = (File) args.getSerializable("file");
    }

    @Override
    protected void setupToolbar(@NonNull AppCompatActivity activity) {
        actionBar = activity.getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setTitle(cloudFile.getName());
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        // Window.setStatusBarColor exists only from API 21 (Lollipop), so the black status bar is
        // applied only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
    }

    @Override
    protected void setupViews(@NonNull View view, @NonNull Context context) {
        setHasOptionsMenu(true);

        coverImage = (ImageView) view.findViewById(R.id.iv_mainImage);
        playerView = (SimpleExoPlayerView) view.findViewById(R.id.vv_mainVideo);
        // Glide caches the decoded resource on disk and shows the video file icon until the image
        // has loaded.
        final com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions()
            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
            .placeholder(AppCompatResources.getDrawable(context, FileTypes.getFileIcon(FileTypes.FileType.VIDEO)));

        GlideHelper.with(getActivity())
            .load(file)
            .thumbnail(0.5f)
            .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
            .apply(requestOptions)
            .into(coverImage);
        // The cover view ends up hidden; the picture shown in the player comes from loadArtwork,
        // set as the player view's default artwork.
        coverImage.setVisibility(View.GONE);
        initPlayer();
    }

    @Override
    protected boolean isReadyToSetup() {
        String extension = FileTypes.getFileExtension(file.getName());
        fileType = FileTypes.getFileTypeByExtension(extension);
        // isSupportedFormat compares the extension only with upper-case names, for example "MP4"
        // matches but "mp4" does not, and on false the user gets a toast.
        boolean result = isSupportedFormat(extension);
        if (!result) {
            Toast.makeText(getContext(), getString(R.string.error_file_not_playable), Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    private boolean isSupportedFormat(String extension) {
        // Both conditions must hold: the detected type is VIDEO or AUDIO and the extension is
        // listed. An "MP4" file whose detected type is neither of these still returns false.
        if (fileType == FileTypes.FileType.VIDEO || fileType == FileTypes.FileType.AUDIO) {
            switch (extension) {
                // VIDEO
                case "3GP":
                case "MP4":
                case "M4V":
                case "WEBM":
                case "TS":
                case "MOV":
                case "MKV":
                case "FLV":
                    StashLog.d(tag, "isVideoFile");
                    return true;

                // AUDIO
                case "MP3":
                case "FLAC":
                case "M4A":
                case "AAC":
                case "OGG":
                case "WAV":
                    StashLog.d(tag, "isAudioFile");
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_player, container, false);
    }

    /**
     * Initializes the player
     */
    private void initPlayer() {

        // Context
        Context context = getContext();
        // Without a context, for example when detached, no player is built.
        if (context == null) return;

        // Setup player and UI
        com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory factory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter());
        // A player built before, e.g. in setupViews before the decryption, is released first.
        if (player != null) player.release();
        // Track selection adapts to the bandwidth measured by a new DefaultBandwidthMeter.
        player = ExoPlayerFactory.newSimpleInstance(context, new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(factory));
        playerView.setPlayer(player);
        playerView.setVisibility(View.VISIBLE);

        // prepare video source
        DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(context, com.google.android.exoplayer2.util.Util.getUserAgent(context, "stashcat"), null);
        ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.fromFile(file));
        // Preparing with play-when-ready off leaves the start to the ready-state handling in the
        // listener below.
        player.setPlayWhenReady(false);
        player.prepare(videoSource);

        // Show/hide ActionBar when showing/hiding the controls
        playerView.setControllerVisibilityListener(visibility -> {
            if (visibility == View.VISIBLE) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        });

        // Listen to player events
        player.addListener(new Player.DefaultEventListener() {

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                StashLog.e(tag, "onPlayerError");
            }

            @Override
            public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                StashLog.d(tag, "onTracksChanged");
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                StashLog.d(tag, "onPlaybackParametersChanged");
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                StashLog.d(tag, "onLoadingChanged");
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // 4: playback ended
                if (playbackState == 4) {
                    // At the end the player pauses and rewinds to 0, and the app lock is scheduled
                    // again.
                    resetPlayer();
                }
                // 3: ready to play
                if (playbackState == 3) {
                    // The seek waits for the ready state so that it applies to the prepared
                    // source.
                    if (resumePosition != -1L) {
                        player.seekTo(resumePosition);
                        resumePosition = -1L;
                    }
                    if (shouldAutoStart) {
                        startPlayback();
                        // Cleared after the first start, so later ready states, such as after a
                        // seek or a reset, do not restart playback by themselves.
                        shouldAutoStart = false;
                    }
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                StashLog.d(tag, "onPositionDiscontinuity");
            }
        });

        // Posting to the view's queue runs the artwork step later on the UI thread, after the view
        // has had a chance to be measured; createDefaultArtwork sizes its bitmap from the view's
        // width and height.
        playerView.post(this::loadArtwork);
    }

    /**
     * Sets the embedded picture of the file, or else the file type icon, as the player's artwork
     */
    private void loadArtwork() {
        // The picture embedded in the file is preferred. If there is none, the file type icon is
        // drawn instead. If decoding yields null, the artwork stays unchanged.
        // While only the encrypted copy exists there is no file to read, so the icon is drawn.
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        Bitmap cover;
        byte[] art = null;
        if (file.exists()) {
            metadataRetriever.setDataSource(file.getAbsolutePath());
            art = metadataRetriever.getEmbeddedPicture();
        }
        if (art != null) {
            cover = BitmapFactory.decodeByteArray(art, 0, art.length);
        } else {
            cover = createDefaultArtwork(getContext(), FileTypes.getFileIcon(fileType));
        }
        if (cover != null) {
            playerView.setDefaultArtwork(cover);
        }
    }

    /**
     * Starts the playback if the file exists and cancels the lock timer
     */
    private void startPlayback() {
        if (file.exists()) {
            // This goes through the player set on the view, which is the same instance as player;
            // if the plain file is missing, nothing starts.
            playerView.getPlayer().setPlayWhenReady(true);
            // The lock timer is cancelled while media plays; resetPlayer schedules the lock again
            // at the end.
            AppLockWatcher.cancelLockTimer();
        }
    }

    /**
     * Resets the position and the playback.
     */
    private void resetPlayer() {
        player.setPlayWhenReady(false);
        player.seekTo(0L);
        AppLockWatcher.scheduleLock();
    }

    /**
     * Saves the current position and play state of the player
     */
    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            // The position and the play state are saved before release because they cannot be read
            // once the player is released.
            resumePosition = player.getCurrentPosition();
            shouldAutoStart = player.getPlayWhenReady();
            player.release();
            player = null;
        }
    }

    /**
     * Decrypts the file if only its encrypted version exists and initializes the player afterwards
     */
    @Override
    public void onResume() {
        super.onResume();
        // The decryption only runs when the plain file is missing but an encrypted copy exists.
        // Otherwise the player built in setupViews is kept, or rebuilt if onPause released it.
        if (!file.exists() && FileEncryption.hasEncryptedFile(file)) {
            // After the file has been decrypted, the player is built on the UI thread through
            // ViewUtils.runSafely, so it reads the now-existing plain file.
            App.getDecryptionManager().decryptFile(getContext(), file, cloudFile, true, false, decrypted -> {
                ViewUtils.runSafely(getActivity(), () -> {
                    initPlayer();
                });
            }, null);
        } else if (player == null) {
            // If the plain file exists and onPause released the player, a new one is built; the
            // ready state then restores resumePosition and shouldAutoStart.
            initPlayer();
        }
    }

    /**
     * Draws the given drawable resource into a square bitmap fitting the player view
     *
     * @param context    the context to load the drawable with
     * @param resourceId the drawable resource
     * @return the bitmap, or null if the drawable could not be drawn
     */
    public Bitmap createDefaultArtwork(Context context, int resourceId) {
        Drawable drawable = AppCompatResources.getDrawable(context, resourceId);
        if (drawable != null) {
            try {
                // The bitmap is square with the shorter side of the player view, for example 607
                // by 607 for a 1080 by 607 view. A view not yet measured gives size 0, and
                // Bitmap.createBitmap then throws IllegalArgumentException.
                int size = Math.min(playerView.getWidth(), playerView.getHeight());
                Bitmap artwork = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(artwork);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                return artwork;
            } catch (Exception e) {
                // Any failure while drawing is printed and the method returns null.
                e.printStackTrace();
            }
        }
        return null;
    }

}
