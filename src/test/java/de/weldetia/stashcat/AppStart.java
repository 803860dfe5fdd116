package de.weldetia.stashcat;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.activities.StartActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.fragments.CompaniesFragment;
import de.weldetia.stashcat.fragments.LoginFragment;
import de.weldetia.stashcat.fragments.WelcomeFragment;
import de.weldetia.stashcat.fragments2.MainPagerFragment;

/**
 * The README's start command (not part of the test suite; surefire doesn't pick this name):
 * starts the stand-in server, points the app at it through its settings, starts the program as
 * Android does (App, then StartActivity) with Robolectric as the host, logs in with a seeded key
 * (-Dkey=..., default Anna's), chooses a key passphrase when asked, and prints what each screen shows, writing a PNG of each under
 * target/screens/.
 * <pre>mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false</pre>
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart extends AppHarness {

    private int shot;

    @Test
    public void run() throws IOException {
        String key = System.getProperty("key", ANNA_KEY);
        System.out.println("stand-in server: api " + server.apiHost() + ", push " + server.pushHost());

        StartActivity start = startApp();
        waitForFragment(start, WelcomeFragment.class);
        show(start, "welcome", visibleTexts(start));

        click(start, R.id.bn_welcome_login);
        waitForFragment(start, LoginFragment.class);
        click(start, R.id.tv_qr_key_option);
        waitUntil("key field", () -> start.findViewById(R.id.et_login_qr_key).isShown());
        type(start, R.id.et_login_qr_key, key);
        waitUntil("login button enabled", () -> start.findViewById(R.id.bn_login_qr_key).isEnabled());
        show(start, "login", visibleTexts(start));
        click(start, R.id.bn_login_qr_key);

        TopBarActivity companies = follow(TopBarActivity.class);
        waitForFragment(companies, CompaniesFragment.class);
        waitUntil("organisations listed", () -> visibleTexts(companies).size() > 1);
        show(companies, "organisations", visibleTexts(companies));

        MainActivity main = follow(MainActivity.class);
        MainPagerFragment pager = waitForFragment(main, MainPagerFragment.class);
        // the key check after login: the user chooses the passphrase of a new key pair (-Dpassphrase=...)
        View dialog = keyDialog().getWindow().getDecorView();
        show(dialog, "EncryptionKeyDialog", "key-dialog", visibleTexts(dialog));
        keyPairFromDialog(System.getProperty("passphrase", "my passphrase"));
        String[] tabs = {"channels", "conversations", "contacts", "files", "notifications"};
        for (int i = 0; i < tabs.length; i++) {
            main.getTabLayout().getTabAt(i).select();
            int position = i;
            waitUntil(tabs[i] + " shown", () -> pager.getViewPager().getCurrentItem() == position);
            settle(1500); // the page's list is filled from the stand-in
            List<String> texts = new ArrayList<>(visibleTexts(main.findViewById(R.id.tabBar)));
            Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_main + ":" + i);
            if (page != null && page.getView() != null) {
                texts.addAll(visibleTexts(page.getView()));
            }
            show(main, "main-" + tabs[i], texts);
        }
    }

    private void show(Activity activity, String name, List<String> texts) throws IOException {
        show(activity.getWindow().getDecorView(), activity.getClass().getSimpleName(), name, texts);
    }

    private void show(View root, String shownBy, String name, List<String> texts) throws IOException {
        String file = String.format("%02d-%s.png", ++shot, name);
        System.out.println();
        System.out.println("== " + name + " (" + shownBy + ", target/screens/" + file + ")");
        for (String text : texts) {
            System.out.println("   " + text.replace('\n', ' '));
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens", file);
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
    }
}
