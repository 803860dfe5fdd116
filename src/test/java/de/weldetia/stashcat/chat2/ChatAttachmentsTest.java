/*
 * Each test opens the General channel and takes one attach path (a file picker result, the camera,
 * a video through the trimmer, the voice recorder, the map picker) or commits an image from the
 * keyboard. It then polls the server until a message in channel 30 contains an expected JSON
 * fragment. Polling also runs the services the app started, and reads the channel through a peer
 * session, so the check reflects what the server holds and not the app's own view.
 */
package de.weldetia.stashcat.chat2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v13.view.inputmethod.InputConnectionCompat;
import android.support.v13.view.inputmethod.InputContentInfoCompat;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.afollestad.materialcamera.CaptureActivity;
import com.mapbox.mapboxsdk.maps.MapView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.activities.TrimmerActivity;
import de.weldetia.stashcat.customs.gifview.EditTextFileSupport;
import de.weldetia.stashcat.fileviewer.ShadowRecordingMediaRecorder;
import de.weldetia.stashcat.fileviewer.VoiceMessageFragment;
import de.weldetia.stashcat.fragments.location.SendLocationMapboxFragment;

/**
 * The chat's attach menu (file, camera, video, voice, location) and images a keyboard commits:
 * each ends as a message the stand-in server holds.
 */
public class ChatAttachmentsTest extends AppHarness {

    @Before
    public void userGrantsPermissions() {
        // Runs before each test and grants every permission the attach options here use: both
        // storage, camera, microphone and both location levels, so no path stops at a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Opens the attach menu and waits for the option to be shown before tapping it, since the menu
     * does not appear at once.
     */
    void attach(TopBarActivity chat, int option) {
        click(chat, R.id.ib_attach);
        waitUntil("attach menu", () -> chat.findViewById(option).isShown());
        click(chat, option);
    }

    /** Runs the send service until the stand-in server holds a message of this chat containing `part`. */
    void sentToGeneral(String part) {
        waitUntil("message with " + part + " on the server", () -> {
            // Started services are run on every poll, so a send queued between polls still goes
            // out.
            runStartedServices();
            try {
                // Matches on the raw text of the whole answer, so part must be written as it
                // appears in the JSON, quotes included.
                return peer(ANNA_KEY).call("/message/content", "channel_id", "30").toString().contains(part);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void pickedFileIsUploadedAndSentAsAFileMessage() throws Exception {
        TopBarActivity chat = openChannel("General");
        File picked = new File(chat.getCacheDir(), "minutes.txt");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write("minutes of the meeting".getBytes(StandardCharsets.UTF_8));
        }
        attach(chat, R.id.ll_select_file);
        // The picker's result reaches the chat as RESULT_OK with a file URI for the cached file.
        answer(chat, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        sentToGeneral("\"name\":\"minutes.txt\"");
        waitUntil("file message", () -> visibleTexts(chat).contains("minutes.txt"));
    }

    @Test
    public void cameraPhotoIsSent() {
        TopBarActivity chat = openChannel("General");
        attach(chat, R.id.ll_use_camera);
        follow(CaptureActivity.class);
        assertEquals(chat, finished());
        // The sent photo's name starts with IMG_, and only that prefix is matched.
        sentToGeneral("\"name\":\"IMG_");
    }

    @Test
    public void recordedVideoGoesThroughTheTrimmerAndIsSent() {
        TopBarActivity chat = openChannel("General");
        attach(chat, R.id.ll_use_video);
        follow(CaptureActivity.class);
        assertEquals(chat, finished());
        // The recorded video must be saved in the trimmer before it is sent.
        click(follow(TrimmerActivity.class), R.id.btSave);
        assertEquals(chat, finished());
        sentToGeneral("\"name\":\"VID_");
    }

    @Test
    @Config(shadows = ShadowRecordingMediaRecorder.class)
    public void recordedVoiceMessageIsSentWithItsNote() throws Exception {
        // Robolectric's MediaPlayer plays only sources it was told about: the recording, 1 s long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        TopBarActivity chat = openChannel("General");
        attach(chat, R.id.ll_use_audio);
        TopBarActivity recorder = follow(TopBarActivity.class);
        waitForFragment(recorder, VoiceMessageFragment.class);
        click(recorder, R.id.rl_rec);
        // Two taps on the record control start and stop it; the 1100 ms between them is longer
        // than the 1000 ms the player shadow reports for the recording.
        settle(1100);
        click(recorder, R.id.rl_rec);
        type(recorder, R.id.et_note, "listen");
        clickMenu(recorder, R.id.action_apply);
        assertEquals(chat, finished());
        // The note typed before applying is sent as the message text.
        sentToGeneral("\"text\":\"listen\"");
    }

    @Test
    public void leavingWhileRecordingReleasesTheMicrophone() throws Exception {
        TopBarActivity chat = openChannel("General");
        attach(chat, R.id.ll_use_audio);
        TopBarActivity screen = follow(TopBarActivity.class);
        VoiceMessageFragment voice = waitForFragment(screen, VoiceMessageFragment.class);
        click(screen, R.id.rl_rec);
        // The live MediaRecorder sits in a private field; reflection fetches it so its state can
        // still be read after the screen is gone.
        java.lang.reflect.Field recorder = VoiceMessageFragment.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        MediaRecorder microphone = (MediaRecorder) recorder.get(voice);
        back();
        // Going back in the middle of a recording must leave the recorder released, as its shadow
        // reports.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) Shadow.extract(microphone)).getState());
    }

    @Test
    public void imageCommittedByTheKeyboardIsSent() throws Exception {
        TopBarActivity chat = openChannel("General");
        Uri gif = Uri.parse("content://keyboard.example/party.gif");
        // The content behind the keyboard's URI is only a GIF header, which gives the app
        // something to read.
        shadowOf(chat.getContentResolver()).registerInputStream(gif,
                new ByteArrayInputStream("GIF89a".getBytes(StandardCharsets.US_ASCII)));
        EditText input = chat.findViewById(R.id.message_input);
        EditorInfo editorInfo = new EditorInfo();
        // Creating the input connection fills editorInfo, and commitContent then uses it to check
        // that the editor accepts image/gif.
        InputConnection connection = input.onCreateInputConnection(editorInfo);
        // True means the editor took the image.
        assertTrue(InputConnectionCompat.commitContent(connection, editorInfo,
                new InputContentInfoCompat(gif, new ClipDescription("gif", new String[]{"image/gif"}), null), 0, null));
        sentToGeneral("party.gif");
    }

    /**
     * A fixed GPS position; its latitude 52.52 is what the first location test expects in the sent
     * message.
     */
    private static Location deviceFix() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        return here;
    }

    private static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device knows where it is (deviceFix); the chat's attach menu opens the location picker. */
    private TopBarActivity openLocationPicker(TopBarActivity chat) {
        // Set before the picker opens, so the picker starts from a known position.
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, deviceFix());
        attach(chat, R.id.ll_use_location);
        TopBarActivity picker = follow(TopBarActivity.class);
        waitForFragment(picker, SendLocationMapboxFragment.class);
        return picker;
    }

    @Test
    public void myLocationIsSentWithItsCoordinates() throws Exception {
        TopBarActivity chat = openChannel("General");
        TopBarActivity picker = openLocationPicker(chat);
        type(picker, R.id.message_input, "meet here");
        clickMenu(picker, R.id.action_apply);
        assertEquals(chat, finished());
        // The latitude is sent as a string, so the fragment puts the number in quotes.
        sentToGeneral("\"latitude\":\"52.52\"");
        sentToGeneral("\"text\":\"meet here\"");
    }

    @Test
    public void tappedPointIsSentThoughTheDeviceMovesAfterwards() throws Exception {
        TopBarActivity chat = openChannel("General");
        TopBarActivity picker = openLocationPicker(chat);
        settle(300);
        MapView map = picker.findViewById(R.id.mapView);
        // A point away from the centre: for a 400 by 800 view this gives x 100 and y 600.
        float x = map.getWidth() / 4f, y = map.getHeight() * 3 / 4f;
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 10 ms apart at one spot form a tap on the map.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // The device reports its position after the tap, so the sent point must still be the
        // tapped one.
        shadowOf(locations()).simulateLocation(deviceFix());
        settle(100);
        type(picker, R.id.message_input, "meet there");
        clickMenu(picker, R.id.action_apply);
        assertEquals(chat, finished());
        sentToGeneral("\"text\":\"meet there\"");
        JSONArray messages = peer(ANNA_KEY).call("/message/content", "channel_id", "30").getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getString("text").equals("meet there")) {
                // The message with this text must not hold the device's latitude, which shows the
                // tapped point was sent.
                assertNotEquals("52.52", messages.getJSONObject(i).getJSONObject("location").getString("latitude"));
            }
        }
    }
}
