package de.weldetia.stashcat;

import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.adapters.chats.FileListAdapter;
import de.weldetia.stashcat.dialogs.ChooserDialog;
import de.weldetia.stashcat.fragments2.FilesFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat_api.d.files.FileUploadParams;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.f.ContextType;

/**
 * Steps on the personal cloud (page 3 of the main tabs, details drawer of activity_main) for the
 * cloud tests, on top of AppHarness.
 */
public abstract class FilesTab extends AppHarness {

    protected MainActivity main;
    protected RecyclerView list;

    /**
     * Robolectric gives every test a new files directory, but FileProvider keeps the roots of the
     * first one in a static cache (in a real process the directory never changes): forget them.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Logs in (unless done), opens the files tab and refreshes it. */
    protected void openFiles() {
        if (main == null) {
            main = logIn(ANNA_KEY);
        }
        main.getTabLayout().getTabAt(3).select();
        FilesFragment files = waitForFragment(main, FilesFragment.class);
        list = files.getView().findViewById(R.id.recyclerView);
        // the user pulls the list down: what was put into the cloud before the socket was
        // registered (no file_change reached the app) is listed too; the user acts on the list it loaded
        files.onRefresh();
        waitForBackgroundWork(true);
    }

    /** FAB, then the chooser's row (0 new folder, 1 upload, 2 camera). */
    protected void choose(int row) {
        click(main, R.id.fab);
        ChooserDialog chooser = waitFor("chooser", () -> (ChooserDialog) main.getSupportFragmentManager().findFragmentByTag("Chooser"));
        ((ViewGroup) chooser.getView().findViewById(R.id.contentView)).getChildAt(row + 1).performClick();
    }

    /** Position of the list's row of this name, or null. */
    protected Integer position(String name) {
        FileListAdapter adapter = (FileListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (name.equals(adapter.getItemAt(i).getFile().getName())) {
                return i;
            }
        }
        return null;
    }

    protected boolean listed(String name) {
        return position(name) != null;
    }

    /** The list row of this name, scrolled into view (waits for it). */
    protected View row(String name) {
        int pos = waitFor("row " + name, () -> position(name));
        list.scrollToPosition(pos);
        return waitFor("row view " + name, () -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(pos);
            return holder == null ? null : holder.itemView;
        });
    }

    /** Taps the row's info area; returns the details drawer once open. */
    protected View details(String name) {
        row(name).findViewById(R.id.touchArea).performClick();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawn("details drawer", () -> drawer.isDrawerOpen(GravityCompat.END));
        return (View) main.findViewById(R.id.ll_file_details).getParent();
    }

    /**
     * Waits while the window is drawn as the host does each frame: Robolectric draws none, and
     * drawer slides (ViewDragHelper) and view animations advance only while drawing.
     */
    protected void drawn(String what, BooleanSupplier cond) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        waitUntil(what, () -> {
            main.getWindow().getDecorView().draw(canvas);
            return cond.getAsBoolean();
        });
    }

    /** Puts a file into the user's cloud through the app's file API (set-up, after login). */
    protected File upload(String name, byte[] data, long folder) {
        File[] done = new File[1];
        ApiProvider.getApiClient().getFileApi().uploadFile(new FileUploadParams(ContextType.Personal,
                        App.getSettings().getUserId(), new ByteArrayInputStream(data), name, folder, data.length),
                f -> done[0] = f, e -> fail(e.getSubtitle()), null, false);
        return waitFor("upload of " + name, () -> done[0]);
    }

    protected static long newFolder(Peer user, String name, long parent) throws Exception {
        return user.call("/folder/create", "type", "personal", "type_id", "0", "folder_name", name,
                "parent_id", "" + parent).getJSONObject("folder").getLong("id");
    }

    /** The "folder" or "files" of a folder of the user's cloud, as the server holds them. */
    protected static JSONArray folder(Peer user, long id, String kind) throws Exception {
        return user.call("/folder/get", "type", "personal", "type_id", "0", "folder_id", "" + id)
                .getJSONObject("content").getJSONArray(kind);
    }

    protected static JSONObject named(JSONArray arr, String name) throws Exception {
        for (int i = 0; i < arr.length(); i++) {
            if (arr.getJSONObject(i).getString("name").equals(name)) {
                return arr.getJSONObject(i);
            }
        }
        return null;
    }
}
