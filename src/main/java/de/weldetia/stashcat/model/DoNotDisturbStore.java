/*
 * Keeps the user's do-not-disturb entries as an in-memory list mirrored to a JSON array file in
 * the app's private files directory. The constructor loads the file once. Each mutator (set,
 * setEnabled, add, remove) changes the list and then rewrites the whole file through save, so list
 * positions and file positions stay aligned. isQuietMode asks each entry whether it is active now,
 * and getSummary turns the enabled entries into display lines.
 */
package de.weldetia.stashcat.model;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import de.weldetia.stashcat.utils.DateFormatter;

import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoNotDisturbStore {

    private final String logTag = this.getClass().getSimpleName();

    private Context context;
    /**
     * Order matters: get, set, setEnabled and remove address entries by their position here, and
     * load and save keep that order.
     */
    private ArrayList<DoNotDisturb> disturbs = new ArrayList<>();

    public DoNotDisturbStore(Context context) {
        this.context = context;
        load();
    }

    /**
     * Returns null when the file does not exist and an empty array when reading or parsing fails,
     * so load can tell a missing file from a broken one. The buffer is sized from available() and
     * filled by one read, and the bytes are decoded with the platform default charset.
     */
    @Nullable
    private JSONArray readJsonFile(String typeName) {
        JSONArray json = null;
        try {
            File file = new File(context.getFilesDir(), typeName);
            if (file.exists()) {
                FileInputStream stream = new FileInputStream(file);

                byte[] buffer = new byte[stream.available()];
                stream.read(buffer); // Fills buffer with data stored in the file
                stream.close(); // The data is now stored in buffer variable

                // Converting byte array into String
                String jsonString = new String(buffer);

                // Converting String into JSONArray
                json = new JSONArray(jsonString);
            }
        } catch (IOException | JSONException e) {
            StashLog.error(logTag, Log.getStackTraceString(e));
            json = new JSONArray();
        }

        return json;
    }

    private void writeJsonFile(String fileName, JSONArray jsonData) {
        try {
            FileWriter file = new FileWriter(new File(context.getFilesDir(), fileName));
            file.write(jsonData.toString());
            file.flush();
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the list first so a reload never duplicates entries. Array elements that are not JSON
     * objects are skipped, so [{...}, 5, {...}] yields two entries.
     */
    private void load() {
        String fileName = "SettingsDoNotDisturb.json";
        disturbs.clear();
        JSONArray json = readJsonFile(fileName);
        if (json == null) {
            return;
        }

        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonObj = json.optJSONObject(i);
            if (jsonObj != null) {
                disturbs.add(new DoNotDisturb(jsonObj));
            }
        }
    }

    /**
     * Failures from toJson are logged and nothing is written. Write errors are caught inside
     * writeJsonFile and only printed.
     */
    private void save() {
        String fileName = "SettingsDoNotDisturb.json";

        JSONArray json = new JSONArray();
        try {
            for (DoNotDisturb x : disturbs) {
                json.put(x.toJson());
            }
            writeJsonFile(fileName, json);
        } catch (Exception e) {
            StashLog.error(logTag, Log.getStackTraceString(e));
        }
    }

    public DoNotDisturb get(int index) {
        return disturbs.get(index);
    }

    /**
     * The list is a new copy, but the entries are the same objects, so changing an entry through
     * it alters the store without saving.
     */
    public ArrayList<DoNotDisturb> getAll() {
        return new ArrayList<>(disturbs);
    }

    public void set(int index, DoNotDisturb doNotDisturb) {
        // Indexes at or past the end are ignored and nothing is saved.
        if (index < disturbs.size()) {
            disturbs.set(index, doNotDisturb);
            save();
        }
    }

    public void setEnabled(int index, boolean enabled) {
        if (index < disturbs.size()) {
            disturbs.get(index).setEnabled(enabled);
            save();
        }
    }

    public void add(DoNotDisturb doNotDisturb) {
        // The caller's enabled state is overwritten: new entries always start enabled and are
        // appended at the end.
        doNotDisturb.setEnabled(true);
        disturbs.add(doNotDisturb);
        save();
    }

    public void remove(int index) {
        if (index < disturbs.size()) {
            disturbs.remove(index);
            save();
        }
    }

    public boolean isQuietMode() {
        // Stops at the first active entry. The enabled flag is not checked here, so whether a
        // disabled entry counts is up to isActiveNow.
        for (DoNotDisturb disturb : disturbs) {
            if (disturb.isActiveNow()) {
                StashLog.info(logTag, "!!!!!!!!!!!!! quiet - mode !!!!!!!!!!!!");
                return true;
            }
        }
        return false;
    }

    public JSONArray getSummary() {
        JSONArray json = new JSONArray();
        // Disabled entries are skipped. Each enabled entry becomes one string of the form "<days>
        // -> start: <time> end: <time>", ending in a newline.
        for (DoNotDisturb x : disturbs) {
            if (x.isEnabled()) {
                String start = DateFormatter.formatTime(context, x.getStartTime().getTime());
                String end = DateFormatter.formatTime(context, x.getEndTime().getTime());
                json.put(x.getDaysText(context) + " -> start: " + start + " end: " + end + "\n");
            }
        }
        return json;
    }
}
