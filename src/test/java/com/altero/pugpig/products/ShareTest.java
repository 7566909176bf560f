/*
 * Checks what the reader's share icon hands to other apps through the system chooser.
 * SharingRulesTest.installApps sets up the receiving apps before launch. The test taps share and
 * takes the chooser intent from host.outside. offered() splits that intent into one intent per app
 * package. On page index 1, which has a web address and an image, each app gets its own text, the
 * mail app also gets a subject, and the image comes as a readable stream. On page index 0, which
 * has neither, the apps get the page title, and the stream is a snapshot of the page view.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;

import com.altero.pugpig.app.Host;
import com.altero.pugpig.sharing.SharingRulesTest;

import contentserver.ContentServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 8 from the launcher: the share icon on page 2 of the downloaded Atom edition, with a mail app, Twitter,
 * Facebook and a notes app installed.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** The intents the chooser offers, by app; each app once. */
    static TreeMap<String, Intent> offered(Intent chooser) {
        // The chooser's extra initial intents plus its main EXTRA_INTENT make up the full list of
        // offers.
        ArrayList<Parcelable> intents = new ArrayList<>(java.util.Arrays.asList(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)));
        intents.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        TreeMap<String, Intent> offered = new TreeMap<>();
        for (Parcelable each : intents) {
            Intent intent = (Intent) each;
            // Keyed by package name. TreeMap sorts the keys, so the key list prints in a fixed
            // alphabetical order.
            offered.put(intent.getComponent().getPackageName(), intent);
        }
        // Two offers for the same package would share one map entry and fail this size check.
        assertEquals("each app once", intents.size(), offered.size());
        return offered;
    }

    @Test
    public void theShareIconOffersThePageToEachAppThroughTheChooser() throws Exception {
        // The apps are installed before launch so the share code can find them.
        SharingRulesTest.installApps();
        ContentServer server = Host.serveSamples();
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            DocumentViewController reader = GalleryTest.read(host, "The Harbour Weekly", 1);

            assertTrue(Host.tapIcon(reader, "share"));
            // host.outside collects intents that leave the app; the test waits for the first one.
            host.runUntil(() -> !host.outside.isEmpty(), 5000);
            Intent chooser = host.outside.get(0);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));

            TreeMap<String, Intent> offered = offered(chooser);
            assertEquals("[com.facebook.katana, com.twitter.android, org.sample.mail, org.sample.notes]", offered.keySet().toString());

            // The social packages get different texts: one gets only the link and the other gets
            // the title followed by the link.
            assertEquals("https://harbour.example/boats-at-dawn", offered.get("com.facebook.katana").getStringExtra(Intent.EXTRA_TEXT));
            assertEquals("Boats at dawn https://harbour.example/boats-at-dawn", offered.get("com.twitter.android").getStringExtra(Intent.EXTRA_TEXT));
            Intent mail = offered.get("org.sample.mail");
            assertEquals("Boats at dawn", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("https://harbour.example/boats-at-dawn"));

            Uri image = mail.getParcelableExtra(Intent.EXTRA_STREAM);
            // The stream URI must open through the app's content resolver, and its bytes must
            // equal the page's image file.
            try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(image)) {
                assertArrayEquals("the page's image, readable by the app it goes to",
                        Files.readAllBytes(new File("stubs/content/editions/atom/img/boats.png").toPath()), in.readAllBytes());
            }

            // page 1 has no web address (no address in the mail, no link for Facebook) and no image: a picture of the
            // page goes
            host.outside.clear();
            // Page index 0 has no web address and no image.
            Host.pageControl(reader).setPageNumber(0, false);
            host.finishPageLoads();
            assertTrue(Host.tapIcon(reader, "share"));
            host.runUntil(() -> !host.outside.isEmpty(), 5000);
            offered = offered(host.outside.get(0));
            assertEquals("no link for Facebook's own share: the app comes from the generic share",
                    "Harbour opens for the season", offered.get("com.facebook.katana").getStringExtra(Intent.EXTRA_SUBJECT));
            mail = offered.get("org.sample.mail");
            assertEquals("Harbour opens for the season", mail.getStringExtra(Intent.EXTRA_TEXT));
            try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(mail.getParcelableExtra(Intent.EXTRA_STREAM))) {
                android.graphics.Bitmap snapshot = android.graphics.BitmapFactory.decodeStream(in);
                View page = Host.pageControl(reader);
                // The snapshot's width and height must equal the page control view's size.
                assertEquals("a picture of the page", page.getWidth() + "x" + page.getHeight(), snapshot.getWidth() + "x" + snapshot.getHeight());
            }
        } finally {
            server.stop();
        }
    }
}
