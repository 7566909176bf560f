/*
 * Starts the app from a main launch intent against a local content server on port 8000. It waits
 * until the storefront activity is on top and its screen text shows ten image cells, then checks
 * the ten titles, the document manager's count and the endpoint the app delegate chose. It then
 * presses back and checks that the delegate still reports loading after the last activity has
 * gone. A second launch must reach the storefront again. The two static helpers turn the top
 * activity's view tree into text and count matches in it.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.net.DocumentManager;

import contentserver.ContentServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1, the start: from the launcher to the storefront listing the sample catalogue's editions.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Describes the whole decor view of whichever activity is on top, so it needs an activity to
     * be showing when it is called.
     */
    static String screen() {
        return Host.describe(Application.topActivity().getWindow().getDecorView());
    }

    /**
     * Counts occurrences by splitting on the quoted part with limit -1, which keeps trailing empty
     * pieces: "x|y|" split on "|" gives three pieces, so 2 occurrences. Quoting keeps characters
     * such as the brackets in "ImageView [image]" literal instead of regex syntax.
     */
    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void launcherShowsTheCatalogueInTheStorefront() throws Exception {
        ContentServer server = ContentServer.start(new File("stubs/content"), 8000);
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            // The short-circuit && calls screen() only once the storefront is the top activity.
            assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController
                    && count(screen(), "ImageView [image]") == 10, 20000));

            String screen = screen();
            for (String name : new String[] {"The Harbour Weekly", "Garden Notes", "Night Trains", "Kitchen Table", "Weather Extra", "Lighthouse News", "Market Day", "Members' Almanac", "Valley Walks", "Night Sky"}) {
                // Each title is matched with its surrounding quotes, so it must appear as a whole
                // quoted string in the description, not inside a longer text.
                assertTrue(name, screen.contains("\"" + name + "\""));
            }
            assertEquals(10, DocumentManager.sharedManager().documents().size());
            assertEquals("the only configured feed is chosen", "http://localhost:8000/opds.xml",
                    ((AppDelegate) Application.delegate()).activeEndpoint());

            Application.topActivity().onBackPressed();
            // Back on the only activity leaves no activity on top.
            assertTrue("back leaves the app", host.runUntil(() -> Application.topActivity() == null, 5000));
            assertTrue("the catalogue's load is still marked (15 s)", ((AppDelegate) Application.delegate()).isLoading());
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 5000));
        } finally {
            server.stop();
        }
    }
}
