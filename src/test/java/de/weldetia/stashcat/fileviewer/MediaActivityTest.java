package de.weldetia.stashcat.fileviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import de.weldetia.stashcat.FilesTab;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MediaActivity;
import de.weldetia.stashcat_api.StandInServer;

/**
 * A cloud file tapped in the list opens in the app's own viewer (MediaActivity): images and PDFs
 * because the company allows no file export (this class's seed), audio and video always.
 */
public class MediaActivityTest extends FilesTab {

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start("src/test/resources/de/weldetia/stashcat/fileviewer/no-export-seed.json");
    }

    /**
     * Taps the row, says yes to downloading on mobile data (unless the list's preview loaded the
     * file already), and follows into the viewer.
     */
    private MediaActivity open(String name) {
        android.app.Dialog keyDialog = shownDialog(); // the key dialog after login, left open
        row(name).performClick();
        waitUntil("download question or viewer", () -> shownDialog() != keyDialog
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        if (shownDialog() != keyDialog) {
            ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        MediaActivity media = follow(MediaActivity.class);
        assertTrue(media.getSupportActionBar().getTitle().toString().endsWith(name));
        return media;
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** A PDF with the given number of empty pages. */
    private static byte[] pdf(int pages) {
        StringBuilder kids = new StringBuilder();
        StringBuilder objects = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
            objects.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >> endobj\n");
        }
        String body = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages + " >> endobj\n" + objects;
        return (body + "trailer << /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void imageOpensInTheImageViewer() throws Exception {
        main = logIn(ANNA_KEY);
        upload("photo.png", png(), 0);
        openFiles();
        MediaActivity media = open("photo.png");
        waitForFragment(media, ImageFragment.class);
        SubsamplingScaleImageView image = media.findViewById(R.id.iv_mainImage);
        waitUntil("image shown", image::hasImage);
    }

    @Test
    public void pdfOpensWithItsPageIndicator() {
        main = logIn(ANNA_KEY);
        upload("manual.pdf", pdf(3), 0);
        openFiles();
        MediaActivity media = open("manual.pdf");
        waitForFragment(media, PdfFragment.class);
        TextView page = media.findViewById(R.id.tv_pdf_page_index);
        waitUntil("first page shown", () -> "1".equals(page.getText().toString()) && page.isShown());
    }

    /** Opens an uploaded audio file in the player and waits until it plays. */
    private SimpleExoPlayerView playing(String name) {
        main = logIn(ANNA_KEY);
        upload(name, new byte[4096], 0);
        openFiles();
        MediaActivity media = open(name);
        waitForFragment(media, MediaPlayerFragment.class);
        SimpleExoPlayerView player = media.findViewById(R.id.vv_mainVideo);
        waitUntil("playing", () -> player.getPlayer().getPlayWhenReady() && player.getPlayer().getCurrentPosition() > 0);
        return player;
    }

    @Test
    public void audioPlaysInThePlayer() {
        playing("song.mp3");
    }

    @Test
    public void audioPlaysOnAfterTheScreenWasCoveredForAMoment() {
        SimpleExoPlayerView player = playing("tune.mp3");
        long before = player.getPlayer().getCurrentPosition();
        coverBriefly(); // the plain file stays, as the app did not go to the background
        waitUntil("playing on", () -> player.getPlayer().getCurrentPosition() > before);
    }
}
