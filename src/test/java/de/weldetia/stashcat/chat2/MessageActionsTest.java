/*
 * Exercises actions on single messages in channel 30 and checks both the server's copy, read
 * through the sender's peer, and the message rows on screen. viewWithText locates a message by its
 * exact text anywhere under the list; messageAction long-presses it and picks an item from the
 * action-mode bar by title; serverCopy looks the message up by text in /message/content. likes and
 * tags wrap serverCopy and turn checked exceptions into AssertionError, so they can be called
 * inside wait conditions.
 */
package de.weldetia.stashcat.chat2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.fragments.location.MapboxFragment;
import de.weldetia.stashcat.messageinfo.MessageInfoFragment;

/**
 * What the user does with one message of a chat: long-press → like/unlike, mark/unmark, info
 * (seen by); tap a location; and that showing a message marks it read for its sender.
 */
public class MessageActionsTest extends AppHarness {

    static final String BERND_KEY = "LOGIN-BERND-2b81d4";

    /**
     * Depth-first search in child order for the first TextView whose whole text equals text;
     * returns null when no such view exists, for example while the row is not yet laid out.
     */
    static View viewWithText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Long-presses the message and chooses the action-mode item with this title. */
    void messageAction(TopBarActivity chat, String text, String item) {
        // The message is searched under R.id.messages on each try, so a row that is not laid out
        // yet is waited for.
        View message = waitFor(text, () -> viewWithText(chat.findViewById(R.id.messages), text));
        assertTrue(message.performLongClick());
        // The action mode bar is found by its appcompat id; its menu sits in an ActionMenuView
        // child, and if there are several, the last one is used.
        ViewGroup bar = chat.findViewById(android.support.v7.appcompat.R.id.action_mode_bar);
        Menu menu = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                menu = ((ActionMenuView) bar.getChildAt(i)).getMenu();
            }
        }
        // Items are matched by title, so a title that follows state, such as Like and Unlike, must
        // be asked for in the state the message is in.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(item)) {
                assertTrue(menu.performIdentifierAction(menu.getItem(i).getItemId(), 0));
                settle(50);
                return;
            }
        }
        // Reached when no item has that title, for example asking for Like on a message that is
        // already liked.
        throw new AssertionError("no item " + item + " for " + text);
    }

    /**
     * Reads channel 30 as the given peer and returns the first message with exactly this text,
     * which is why each test uses a text of its own.
     */
    static JSONObject serverCopy(Peer peer, String text) throws Exception {
        org.json.JSONArray messages = peer.call("/message/content", "channel_id", "30").getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getString("text").equals(text)) {
                return messages.getJSONObject(i);
            }
        }
        throw new AssertionError("no message " + text);
    }

    @Test
    public void likeAndMarkToggleOnTheServerAndShownMessagesAreMarkedRead() throws Exception {
        Peer bernd = peer(BERND_KEY);
        bernd.call("/message/send", "channel_id", "30", "text", "like me");
        TopBarActivity chat = openChannel("General");
        // The server copy's seen list must contain user_id 1 merely from opening the chat, before
        // any action is taken.
        waitUntil("seen by Anna", () -> {
            try {
                return serverCopy(bernd, "like me").getJSONArray("seen").toString().contains("\"user_id\":1");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // Like and Unlike move the server's likes count from 0 to 1 and back, each checked by
        // polling likes.
        messageAction(chat, "like me", "Like");
        waitUntil("liked", () -> likes(bernd) == 1);
        messageAction(chat, "like me", "Unlike");
        waitUntil("unliked", () -> likes(bernd) == 0);

        messageAction(chat, "like me", "Mark");
        // The mark must show on both sides: one tag on the server and the iv_tag icon in the row.
        waitUntil("marked", () -> tags(bernd) == 1 && markShown(chat, "like me"));
        messageAction(chat, "like me", "Remove mark");
        waitUntil("unmarked", () -> tags(bernd) == 0 && !markShown(chat, "like me"));
    }

    /** The row of the message shows the mark (tag) icon. */
    static boolean markShown(TopBarActivity chat, String text) {
        // The icon is looked up in the text view's parent, so it has to sit in the same row
        // container as the text.
        View message = viewWithText(chat.findViewById(R.id.messages), text);
        return message != null && ((View) message.getParent()).findViewById(R.id.iv_tag).isShown();
    }

    int likes(Peer bernd) {
        try {
            return serverCopy(bernd, "like me").getInt("likes");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    int tags(Peer bernd) {
        try {
            return serverCopy(bernd, "like me").getJSONArray("tags").length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void infoShowsWhoHasSeenTheMessage() throws Exception {
        peer(BERND_KEY).call("/message/send", "channel_id", "30", "text", "did you read it");
        TopBarActivity chat = openChannel("General");
        messageAction(chat, "did you read it", "Info");
        waitForFragment(chat, MessageInfoFragment.class);
        // the list was loaded before Anna read it: the seen list comes from reloading it (/message/hash)
        waitUntil("seen by Anna", () -> visibleTexts(chat).containsAll(java.util.List.of("Bernd Brandt", "Seen by", "Anna Admin")));
    }

    @Test
    public void tappedLocationOpensTheMapWithItsMarker() throws Exception {
        peer(BERND_KEY).call("/message/send", "channel_id", "30", "type", "location", "text", "here I am",
                "latitude", "52.52", "longitude", "13.405");
        TopBarActivity chat = openChannel("General");
        // The location's preview is a sibling of its text view and is found through the same
        // parent.
        View text = waitFor("location message", () -> viewWithText(chat.findViewById(R.id.messages), "here I am"));
        assertTrue(((View) text.getParent()).findViewById(R.id.preview).performClick());
        MapboxFragment map = waitForFragment(chat, MapboxFragment.class);
        // Filled inside the getMapAsync callback and read only after the wait below sees it
        // non-empty.
        List<LatLng> markers = new ArrayList<>();
        ((MapView) map.getView().findViewById(R.id.mapView)).getMapAsync(m -> {
            for (Marker marker : m.getMarkers()) {
                markers.add(marker.getPosition());
            }
        });
        waitUntil("marker", () -> !markers.isEmpty());
        // Compared with a tolerance of 1e-9, since positions are doubles.
        assertEquals(52.52, markers.get(0).getLatitude(), 1e-9);
        assertEquals(13.405, markers.get(0).getLongitude(), 1e-9);
    }
}
