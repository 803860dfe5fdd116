/*
 * Opens the General channel's info page and follows three of its entries, shared content, search
 * and map, checking what each resulting screen shows. openGeneralInfo is the shared start: it
 * opens the chat, taps the title area and waits for ChatMemberListFragment before any entry is
 * clicked. Every test puts its data on the server through peers before that call, since each page
 * is judged on what it loads when opened. The two map tests go through generalMapMarkers, which
 * also grants the location permissions first.
 */
package de.weldetia.stashcat.chat2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SearchView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.fileviewer.GalleryFragment;
import de.weldetia.stashcat.fragments.location.MapboxFragment;
import de.weldetia.stashcat.search.MessageSearchFragment;
import de.weldetia.stashcat.search.SearchFragment;

/**
 * The pages chat info opens: shared files, search in the chat (and the jump to a found message),
 * the members' last locations on a map.
 */
public class ChatInfoPagesTest extends AppHarness {

    /**
     * Same login key as in the other chat tests; peer() uses it to act as a second member.
     */
    static final String BERND_KEY = "LOGIN-BERND-2b81d4";

    /**
     * Returns the chat's own activity, because the member list replaces the chat fragment inside
     * it rather than opening a new activity.
     */
    TopBarActivity openGeneralInfo() {
        TopBarActivity chat = openChannel("General");
        click(chat, R.id.ll_click_area);
        waitForFragment(chat, ChatMemberListFragment.class);
        return chat;
    }

    @Test
    public void sharedFilesAreShownAndOpenInTheSlideshow() throws Exception {
        Peer bernd = peer(BERND_KEY);
        // Plain text bytes under a .png name; the gallery is still expected to list it as one
        // picture.
        long file = bernd.upload("channel", 30, "poster.png", "not really a png".getBytes(StandardCharsets.UTF_8)).getLong("id");
        // An empty-text message carrying the upload's id in a JSON array attaches the file to
        // channel 30.
        bernd.call("/message/send", "channel_id", "30", "text", "", "files", "[" + file + "]");
        TopBarActivity info = openGeneralInfo();
        click(info, R.id.ll_shared_content);
        TopBarActivity gallery = follow(TopBarActivity.class);
        waitForFragment(gallery, GalleryFragment.class);
        RecyclerView grid = gallery.findViewById(R.id.recycler_view);
        waitUntil("one picture", () -> grid.getAdapter().getItemCount() == 1);
        // With exactly one item, the first laid-out child is the uploaded file's cell.
        View cell = grid.getChildAt(0); // the user taps the picture
        float x = cell.getX() + cell.getWidth() / 2f, y = cell.getY() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up at the cell's centre 50 ms apart: a tap delivered through the grid's own
        // touch handling rather than a performClick on the cell.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The slideshow is found in the gallery's fragment manager by its tag "slideshow".
        DialogFragment slideshow = waitFor("slideshow", () -> (DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("slideshow"));
        waitUntil("its file", () -> visibleTexts(slideshow.getDialog().getWindow().getDecorView())
                .containsAll(List.of("poster.png", "Bernd Brandt", "1 of 1")));
        assertFalse("no download arrow over a picture", slideshow.getDialog().findViewById(R.id.image_action).isShown());
    }

    @Test
    public void foundMessageOpensTheChatAtIt() throws Exception {
        peer(BERND_KEY).call("/message/send", "channel_id", "30", "text", "the needle is here");
        TopBarActivity info = openGeneralInfo();
        click(info, R.id.ll_search);
        TopBarActivity search = follow(TopBarActivity.class);
        waitForFragment(search, SearchFragment.class);
        MessageSearchFragment messages = waitForFragment(search, MessageSearchFragment.class);
        ((SearchView) search.findViewById(R.id.searchview)).setQuery("needle", true);
        // Results are read from the MessageSearchFragment's own view, since the search page hosts
        // more than one fragment.
        RecyclerView results = messages.getView().findViewById(R.id.recyclerView);
        clickRow(results, rowWith(results, "the needle is here"));
        // Choosing a result starts a further TopBarActivity, which must hold a ChatFragment
        // showing the found message.
        TopBarActivity found = follow(TopBarActivity.class);
        waitForFragment(found, ChatFragment.class);
        waitUntil("the message", () -> visibleTexts(found).contains("the needle is here"));
    }

    /** The markers that the General channel's map (its info page's map entry) shows, as "latitude,longitude". */
    private List<String> generalMapMarkers() {
        // Grants both fine and coarse location through the application's Robolectric shadow before
        // the map is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        TopBarActivity info = openGeneralInfo();
        click(info, R.id.ll_map);
        MapboxFragment map = waitForFragment(info, MapboxFragment.class);
        // Filled inside the getMapAsync callback, so it is read only after the wait below finds it
        // non-empty.
        List<String> markers = new ArrayList<>();
        ((MapView) map.getView().findViewById(R.id.mapView)).getMapAsync(m -> {
            for (Marker marker : m.getMarkers()) {
                // Doubles are joined in their default string form, so latitude 52.5 and longitude
                // 13.4 become "52.5,13.4", the text the tests compare against.
                markers.add(marker.getPosition().getLatitude() + "," + marker.getPosition().getLongitude());
            }
        });
        waitUntil("markers", () -> !markers.isEmpty());
        return markers;
    }

    @Test
    public void mapShowsTheMembersLastLocations() throws Exception {
        // Two members each send one location to channel 30; exactly two markers are expected, one
        // per member.
        peer(BERND_KEY).call("/message/send", "channel_id", "30", "type", "location", "text", "",
                "latitude", "52.5", "longitude", "13.4");
        peer("LOGIN-CLARA-95e0f1").call("/message/send", "channel_id", "30", "type", "location", "text", "",
                "latitude", "48.1", "longitude", "11.6");
        List<String> markers = generalMapMarkers();
        assertEquals(2, markers.size());
        assertTrue(markers.containsAll(List.of("52.5,13.4", "48.1,11.6")));
    }

    @Test
    public void mapShowsTheLaterOfTwoLocationsOfOneMember() throws Exception {
        Peer bernd = peer(BERND_KEY);
        // Two locations from the same member, the second sent more than a second later so its sent
        // time is strictly greater.
        bernd.call("/message/send", "channel_id", "30", "type", "location", "text", "", "latitude", "50.1", "longitude", "8.7");
        Thread.sleep(1100); // sent times are in whole seconds
        bernd.call("/message/send", "channel_id", "30", "type", "location", "text", "", "latitude", "53.6", "longitude", "10.0");
        List<String> markers = generalMapMarkers();
        // Only the later position may appear; the earlier one's absence shows one marker per
        // member rather than one per message.
        assertTrue(markers.contains("53.6,10.0"));
        assertFalse(markers.contains("50.1,8.7"));
    }
}
