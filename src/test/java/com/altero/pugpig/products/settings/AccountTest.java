/*
 * Builds a config with two authorisation providers on a local server and installs it. It then
 * rebuilds the purchases manager's providers from it, as a new process would. One test opens the
 * account menu through a link, checks its three rows and signs in with a name and password that
 * are refused. It checks the refusal text, the signed-out state and the failed-login analytics
 * log, then follows a sign-in link whose token must also leave the account signed out. The other
 * test opens the restore panel through a link, subscribes through the store and checks the failure
 * dialog and that both subscriber flags stay false.
 */
package com.altero.pugpig.products.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.StartViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import contentserver.ContentServer;

/**
 * The account screen reached from the launcher: its rows, and a sign-in that the sign-in stand-in refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** A publisher account at the stand-in's sign-in service and a Google Play subscription. */
    public static String providers(ContentServer server) {
        return "<key>Authorisation</key><array>"
                + "<dict><key>Name</key><string>Subscriber</string><key>Endpoint</key><string>http://localhost:" + server.port() + "/auth/</string></dict>"
                + "<dict><key>Store</key><string>google</string><key>Key</key><string>key</string>"
                + "<key>Subscription SKU</key><string>subscription.monthly</string>"
                + "<key>Endpoint</key><string>http://localhost:" + server.port() + "/auth/store_credentials</string></dict>"
                + "</array>";
    }

    /** Installs the config and makes the providers from it, as a new process does (they are made once per process). */
    public static void useProviders(ContentServer server) throws Exception {
        // The config must be installed before the reset and setup, so that setup reads this
        // server's providers and not those of an earlier test in the same process.
        Host.useConfig(providers(server), Host.feed("Editions", "http://localhost:" + server.port() + "/opds.xml", null));
        PPPurchasesManager.sharedManager().resetAuthorisationProviders();
        PPPurchasesManager.sharedManager().setup();
    }

    @Test
    public void theStandInRefusesTheSignIn() throws Exception {
        ContentServer server = ContentServer.start(new File("stubs/content"), 0);
        try {
            useProviders(server);
            Host host = new Host();
            SettingsTest.openFromStorefront(host, "pugpig://account", AccountViewController.class);
            ListView menu = (ListView) Host.find(Application.topActivity().getWindow().getDecorView(), ListView.class);
            // Exactly three rows, in this order, with these two providers.
            assertEquals(3, menu.getCount());
            assertEquals("Sign in", menu.getItemAtPosition(0).toString());
            assertEquals("Restore purchases", menu.getItemAtPosition(1).toString());
            assertEquals("Help", menu.getItemAtPosition(2).toString());

            // Clicks position 0 through its row view, so the list must already have laid out its
            // first row.
            menu.performItemClick(menu.getChildAt(0), 0, 0);
            assertTrue(host.runUntil(() -> Application.topActivity() instanceof DetailViewController, 20000));
            View panel = Application.topActivity().getWindow().getDecorView();
            EditText user = (EditText) Host.find(panel, EditText.class);
            user.setText("reader");
            // The password field is taken to be the sibling right after the user field in the same
            // parent; a layout that reorders them would fill the wrong field.
            ViewGroup fields = (ViewGroup) user.getParent();
            ((EditText) fields.getChildAt(fields.indexOfChild(user) + 1)).setText("secret");
            // Host.find is relied on to return the panel's sign-in button as the first Button it
            // meets.
            Button signIn = (Button) Host.find(panel, Button.class);
            assertEquals("Sign in", signIn.getText());
            signIn.performClick();

            String refusal = "The user name or password for reader was not accepted.";
            // The refusal names the user entered above, and it must show on the same panel, with
            // the detail screen still on top.
            assertTrue(host.runUntil(() -> Host.findText(panel, refusal) != null, 20000));
            assertTrue(Application.topActivity() instanceof DetailViewController);
            assertFalse(PPPurchasesManager.sharedManager().isLoggedIn());
            // The failed login is also expected as an analytics line in the log.
            assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("KGLogAnalytics: EVENT: Login Failed")));

            // A sign-in link's token that the service does not know leaves the account signed out too
            host.launch(StartViewController.class, new Intent(Intent.ACTION_VIEW, Uri.parse("pugpig://signin?token=made-up-token")));
            // The wait ends only once the verification call has been logged and the account is
            // still signed out.
            assertTrue(host.runUntil(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("verify_subscription"))
                    && !PPPurchasesManager.sharedManager().isLoggedIn(), 20000));
        } finally {
            server.stop();
        }
    }

    @Test
    public void subscribingThroughTheStoreEndsUnpaid() throws Exception {
        ContentServer server = ContentServer.start(new File("stubs/content"), 0);
        try {
            useProviders(server);
            Host host = new Host();
            // The link's title query, with %20 decoded to a space, opens the Restore purchases
            // panel directly.
            SettingsTest.openFromStorefront(host, "pugpig://account?title=Restore%20purchases", DetailViewController.class);
            View panel = Application.topActivity().getWindow().getDecorView();
            PPPurchasesManager purchasesManager = PPPurchasesManager.sharedManager();
            assertTrue(purchasesManager.canBuySubscription());
            // The store provider in the config makes a subscription buyable through the store
            // named "googleplay".
            assertEquals("googleplay", purchasesManager.nameOfSubscriptionAppStore());

            Host.findText(panel, "Subscribe").performClick();
            assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000));
            assertEquals("The store did not complete this purchase.",
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            assertFalse(purchasesManager.isAppStoreSubscriber());
            assertFalse(purchasesManager.isSubscriber());
            // After the failed purchase the panel still shows the Subscribe text.
            assertTrue("the panel still offers the subscription", Host.findText(panel, "Subscribe") != null);
        } finally {
            server.stop();
        }
    }
}
