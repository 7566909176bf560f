/*
 * Points the app at a single catalogue with no editions, launches it, and waits for the storefront
 * to show its empty-state text. The server is stopped in finally.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;

import contentserver.ContentServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A catalogue with no editions shows the picker's empty state.
 */
@RunWith(RobolectricTestRunner.class)
public class EmptyCatalogueTest {

    @Test
    public void storefrontShowsItsEmptyState() throws Exception {
        ContentServer server = ContentServer.start(new File("stubs/content"), 0);
        try {
            // Replaces the configured feeds with one, before the host is made, so the app reads
            // only the empty catalogue.
            Host.useFeeds(Host.feed("Empty", "http://localhost:" + server.port() + "/empty.xml", null));
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            // Checks both that the picker is on top and that its view tree, rendered as text by
            // describe, holds the empty-state message.
            assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController
                    && Host.describe(Application.topActivity().getWindow().getDecorView()).contains("There are no editions to show."), 20000));
        } finally {
            server.stop();
        }
    }
}
