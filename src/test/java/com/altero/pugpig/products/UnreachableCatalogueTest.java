/*
 * Launches the app with no content server started, waits for the storefront and lets the app run a
 * further 500. It then checks that the delegate reports the feed as updated, that the document
 * manager holds no documents and that the storefront text shows the empty message.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.net.DocumentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * With no catalogue server the start still reaches the storefront, which shows it has nothing to list.
 */
@RunWith(RobolectricTestRunner.class)
public class UnreachableCatalogueTest {

    @Test
    public void storefrontShowsItsEmptyState() throws Exception {
        Host host = new Host();
        host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 20000));
        // The condition is never true, so the app always runs for the whole 500 before the state
        // is checked.
        host.runUntil(() -> false, 500);

        assertTrue(((AppDelegate) Application.delegate()).hasUpdatedOPDS());
        assertTrue(DocumentManager.sharedManager().documents().isEmpty());
        assertTrue(Host.describe(Application.topActivity().getWindow().getDecorView()).contains("There are no editions to show."));
    }
}
