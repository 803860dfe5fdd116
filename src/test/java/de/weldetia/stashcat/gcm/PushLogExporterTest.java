package de.weldetia.stashcat.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.devtools.certpinning.DeveloperAreaFragment;
import de.weldetia.stashcat.preferences.MainPreferenceFragment;

/**
 * Settings → developer area → "export log" uploads push_log.txt into the user's cloud (/file/upload).
 * In this build nothing writes the log (push is disabled; its writer, appendLog, is on the push path),
 * so the test writes it with appendLog as a push-enabled run would have.
 */
public class PushLogExporterTest extends AppHarness {

    /** MainActivity's menu → settings → the developer area row. */
    public TopBarActivity openDeveloperArea(MainActivity main) {
        clickMenu(main, R.id.action_settings);
        TopBarActivity settings = follow(TopBarActivity.class);
        waitForFragment(settings, MainPreferenceFragment.class);
        click(settings, R.id.ll_dev);
        waitForFragment(settings, DeveloperAreaFragment.class);
        return settings;
    }

    private JSONArray personalFiles() throws Exception {
        return peer(ANNA_KEY).call("/folder/get", "type", "personal", "type_id", "1", "folder_id", "0")
                .getJSONObject("content").getJSONArray("files");
    }

    @Test
    public void logIsUploadedIntoTheCloud() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PushLogExporter.appendLog(context, "push", "message 17 received");
        TopBarActivity developer = openDeveloperArea(logIn(ANNA_KEY));
        click(developer, R.id.ll_log_export);

        waitUntil("toast", () -> "Uploaded in root".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray files = personalFiles();
        assertEquals("push_log.txt", files.getJSONObject(files.length() - 1).getString("name"));
        assertFalse("local log kept", PushLogExporter.getLogFile(context).exists());
    }

    @Test
    public void withoutLogNothingIsUploaded() throws Exception {
        TopBarActivity developer = openDeveloperArea(logIn(ANNA_KEY));
        int before = personalFiles().length();
        click(developer, R.id.ll_log_export);
        assertEquals("Datei existiert nicht", ShadowToast.getTextOfLatestToast());
        settle(500);
        assertEquals(before, personalFiles().length());
    }
}
