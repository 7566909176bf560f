/*
 * Simulates the push SDK's broadcasts to the app's own package and checks how the app reacts. A
 * received push carrying a download deep link downloads its edition, an opened notification with
 * the same kind of link opens the reader, and a push without a download link only logs its
 * receipt. The last test calls PPDeepLinkUtils directly to check how download links are rewritten
 * for clicks and marked for received pushes.
 */
package com.altero.pugpig.net.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.util.PPDeepLinkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import contentserver.ContentServer;

/**
 * Push (Urban Airship stand-in, started by the shipped config): a received push's download link downloads its edition,
 * an opened notification's link opens it, and a push with no link does nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * What the push SDK broadcasts to the app's receiver (the host's part): a push with these actions (JSON), or
     * none.
     */
    static void deliver(String action, String actions) {
        // The extras bundle always carries the alert text. The actions JSON is added only when
        // given, so deliver(action, null) sends a push with no actions key at all.
        Bundle push = new Bundle();
        push.putString("com.urbanairship.push.ALERT", "A new edition");
        if (actions != null) {
            push.putString("com.urbanairship.actions", actions);
        }
        Intent intent = new Intent(action);
        // Restricting the broadcast to the app's package directs it at the app's own receiver.
        intent.setPackage(Application.context().getPackageName());
        intent.putExtra("com.urbanairship.push.EXTRA_PUSH_MESSAGE_BUNDLE", push);
        intent.putExtra("com.urbanairship.push.NOTIFICATION_ID", 7);
        Application.context().sendBroadcast(intent);
    }

    static Host startToStorefront() throws Exception {
        Host host = new Host();
        host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 10000));
        return host;
    }

    @Test
    public void aPushedDownloadLinkDownloadsTheEdition() throws Exception {
        ContentServer server = Host.serveSamples();
        try {
            Host host = startToStorefront();
            Document single = DocumentManager.sharedManager().documentWithUuid("com.sample.single");
            // The single edition starts at state 0, and the received push alone should bring it to
            // 5 without any tap.
            assertEquals(0, single.state());

            deliver("com.urbanairship.push.RECEIVED", "{\"^d\": \"pugpig://download?editionID=com.sample.single\"}");
            assertTrue(host.runUntil(() -> single.state() == 5, 15000));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anOpenedNotificationOpensItsEdition() throws Exception {
        ContentServer server = Host.serveSamples();
        try {
            Host host = startToStorefront();
            // The edition is downloaded first, so opening the notification's link leads straight
            // to the reader for that edition.
            host.download("The Harbour Weekly");

            deliver("com.urbanairship.push.OPENED", "{\"^d\": \"pugpig://download?editionID=com.sample.atom\"}");
            assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentViewController, 10000));
            assertEquals("com.sample.atom", DocumentManager.sharedManager().currentlyReadingDocument().uuid());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aPushWithNoLinkDoesNothing() throws Exception {
        Host host = new Host();
        // One push has no actions and the other links only to the storefront. Each logs its
        // receipt, giving two lines, and neither produces an "acting on URL" or AppService line.
        deliver("com.urbanairship.push.RECEIVED", null);
        deliver("com.urbanairship.push.RECEIVED", "{\"^d\": \"pugpig://storefront\"}");
        host.runUntil(() -> false, 200);
        assertEquals(2, ShadowLog.getLogsForTag("PPLog").stream().filter(l -> l.msg.contains("Received push message. Alert: A new edition")).count());
        assertEquals(0, ShadowLog.getLogsForTag("PPLog").stream().filter(l -> l.msg.contains("acting on URL") || l.msg.contains("AppService")).count());
    }

    @Test
    public void pushLinksAreRewritten() {
        // For a clicked push, the download host becomes content and the query is kept. With no
        // query the result still ends in a question mark, and other hosts pass through unchanged.
        assertEquals("pugpig://content?editionID=a", PPDeepLinkUtils.deepLinkClickedUri("pugpig://download?editionID=a").toString());
        assertEquals("pugpig://content?", PPDeepLinkUtils.deepLinkClickedUri("pugpig://download").toString());
        assertEquals("pugpig://settings?index=1", PPDeepLinkUtils.deepLinkClickedUri("pugpig://settings?index=1").toString());
        // For a received push, a download link keeps its host and editionID and gains a
        // triggered_by_push parameter. A content link or null gives null.
        Uri received = PPDeepLinkUtils.deepLinkReceivedUri("pugpig://download?editionID=a");
        assertEquals("download", received.getHost());
        assertEquals("a", received.getQueryParameter("editionID"));
        assertTrue(received.getQueryParameterNames().contains("triggered_by_push"));
        assertNull(PPDeepLinkUtils.deepLinkReceivedUri("pugpig://content?editionID=a"));
        assertNull(PPDeepLinkUtils.deepLinkReceivedUri(null));
    }
}
