/*
 * Installs a config with three promos at the "tocHero" placement and a feed on a local server,
 * then launches the app to the storefront. Each test takes the filter key that the first promo
 * carries as a parameter. It then opens the first edition and reads the first PromoSlot found in
 * the reader. With one key the filtered promo shows and a tap on it returns to the storefront and
 * is logged. With another key the promo without filters is shown instead. The server is kept in a
 * field so the @After method can stop it whatever the test's outcome.
 */
package com.altero.pugpig.promoslots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.StartViewController;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import contentserver.ContentServer;

/**
 * Promo slots from the config ("Promo Slots"): the "tocHero" promo above an edition's contents is the one for its
 * filter key, else one without filters; one past its end date is not shown; a tap routes its link and is tracked.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoTest {

    /** The promos: one for the editions with the filter key, one for all, one that has ended. */
    static String promos(String filterKey) {
        // The key is placed only in the first promo's Filters array; the second has no filters and
        // the third has an End Date that has already passed.
        return "<key>Promo Slots</key><array>"
                + promo("editions", "More from the harbour", "pugpig://storefront", "<key>Filters</key><array><string>" + filterKey + "</string></array>")
                + promo("scrapbook", "Keep pages in your scrapbook", "pugpig://scrapbook", "")
                + promo("expired", "Last year's offer", "pugpig://subscribe", "<key>End Date</key><date>2000-01-01T00:00:00Z</date>")
                + "</array>";
    }

    /**
     * The more text is inserted as-is before the closing tag, so an empty string adds nothing and
     * any extra keys must already be plist markup.
     */
    static String promo(String identifier, String title, String link, String more) {
        return "<dict><key>Identifier</key><string>" + identifier + "</string><key>Placement</key><string>tocHero</string>"
                + "<key>Title</key><string>" + title + "</string><key>Link</key><string>" + link + "</string>" + more + "</dict>";
    }

    private ContentServer server;
    private Host host;

    /**
     * Port 0 lets the server choose; the config with its port is installed before the Host is made
     * and the app launched.
     */
    private void startToStorefront(String filterKey) throws Exception {
        server = ContentServer.start(new File("stubs/content"), 0);
        Host.useConfig(promos(filterKey), Host.feed("Editions", "http://localhost:" + server.port() + "/opds.xml", null));
        host = new Host();
        host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 10000));
    }

    @After
    public void stopServer() {
        // The null check covers a test that failed before the server was started.
        if (server != null) {
            server.stop();
        }
    }

    /** Downloads and opens the edition from the storefront and answers the promo shown above its contents. */
    private PromoSlot open(String title) throws Exception {
        View root = host.open(title).getWindow().getDecorView();
        // The first PromoSlot found under the reader's decor view is the promo answered.
        return (PromoSlot) Host.find(root, PromoSlot.class);
    }

    @Test
    public void theEditionsPromoShowsAboveItsContentsAndATapRoutesItsLink() throws Exception {
        // With this key, the first promo is expected for this edition.
        startToStorefront("format~#~atom");
        PromoSlot promo = open("The Harbour Weekly");
        assertNotNull(promo);
        assertEquals("editions", promo.identifier());
        assertNotNull(Host.findText(promo, "More from the harbour"));

        promo.performClick();
        // The promo's link leads back to the storefront.
        assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 10000));
        // The tap is tracked as a log line under the PPLog tag, naming the promo's identifier.
        assertTrue(ShadowLog.getLogsForTag("PPLog").stream().anyMatch(l -> l.msg.contains("Promo Clicked - editions")));
    }

    @Test
    public void anEditionWithoutAPromoOfItsOwnGetsTheOneWithoutFilters() throws Exception {
        startToStorefront("format~#~epub");
        // With this key the filtered promo is not chosen; the unfiltered one shows, and the ended
        // one never does.
        assertEquals("scrapbook", open("The Harbour Weekly").identifier());
    }
}
