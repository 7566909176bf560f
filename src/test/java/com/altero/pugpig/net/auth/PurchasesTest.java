/*
 * Tests the purchases manager's refusals: a sign-in with a blank user name, a deep-link token the
 * service rejects, a store subscription that never becomes paid, and a paid edition that is
 * neither downloaded by a preview nor bought while signed out. Most tests install providers
 * through AccountTest.useProviders against a content server, which is stopped in finally. Errors
 * arrive through callbacks that are collected into lists and waited on with runUntil.
 */
package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.products.settings.AccountTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import contentserver.ContentServer;

/**
 * Who may read what while the sign-in stand-in refuses every account and the billing stand-in answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    @Test
    public void anEmptyUserNameIsRefusedWithoutAskingTheService() throws Exception {
        // No server in this test listens on this endpoint, so the test depends on the blank name
        // being refused before any request is made.
        Host.useConfig("<key>Authorisation</key><array><dict><key>Endpoint</key><string>http://localhost:9/auth/</string></dict></array>");
        PPPurchasesManager purchasesManager = PPPurchasesManager.sharedManager();
        // Resetting and then calling setup again makes pugpigAuths reflect the configuration just
        // installed.
        purchasesManager.resetAuthorisationProviders();
        purchasesManager.setup();

        ArrayList<AuthError> errors = new ArrayList<>();
        // A name made only of spaces counts as empty. The callback fires synchronously with code
        // -7, as the size check straight after the call shows.
        purchasesManager.pugpigAuths.get(0).signIn("  ", "secret", error -> errors.add(error));
        assertEquals("answered at once, with no request", 1, errors.size());
        assertEquals(-7, errors.get(0).code());
        assertEquals("Please enter your user name.", errors.get(0).getMessage());
        assertFalse(purchasesManager.isLoggedIn());
    }

    @Test
    public void aTokenTheServiceDoesNotKnowOpensNothing() throws Exception {
        ContentServer server = ContentServer.start(new File("stubs/content"), 0);
        try {
            AccountTest.useProviders(server);
            PPPurchasesManager purchasesManager = PPPurchasesManager.sharedManager();
            PPPugpigAuthorisation account = purchasesManager.pugpigAuths.get(0);
            Host host = new Host();

            // A sign-in link carrying a token and this provider's name is accepted and marks the
            // manager logged in before any check with the service.
            assertTrue(purchasesManager.forwardExternalUri(Uri.parse("pugpig://signin?token=abc&provider=subscriber")));
            assertTrue(purchasesManager.isLoggedIn());
            ArrayList<AuthError> refused = new ArrayList<>();
            // The credentials request reaches the service, which does not know token abc. The
            // callback error carries code -1 and a message naming the token.
            account.requestCredentialsForProductIdentifier("edition.1", (productId, user, password, headers, error) -> refused.add(error));
            assertTrue(host.runUntil(() -> refused.size() == 1, 20000));
            assertEquals(-1, refused.get(0).code());
            assertEquals("The token abc is not known.", refused.get(0).getMessage());
            assertFalse("the subscription check found no active subscription", purchasesManager.isPugpigSubscriber());
            assertFalse(account.hasPurchasedProductIdentifier("edition.1"));
            assertNull(purchasesManager.globalAuthCredentials());

            // A link naming a different provider is not handled, so forwardExternalUri returns
            // false.
            assertFalse("another provider's link is not this one's", purchasesManager.forwardExternalUri(Uri.parse("pugpig://signin?token=abc&provider=other")));
            account.signOut();
            assertFalse(purchasesManager.isLoggedIn());
            assertNull(purchasesManager.userInfo());
        } finally {
            server.stop();
        }
    }

    @Test
    public void theStoreSubscriptionStaysUnpaid() throws Exception {
        ContentServer server = ContentServer.start(new File("stubs/content"), 0);
        try {
            AccountTest.useProviders(server);
            PPPurchasesManager purchasesManager = PPPurchasesManager.sharedManager();
            Host host = new Host();
            // A runUntil whose condition never holds just lets the main loop run for 500 ms,
            // giving billing setup and the restore time to answer.
            host.runUntil(() -> false, 500);
            purchasesManager.restorePurchases();
            host.runUntil(() -> false, 500);

            assertTrue(purchasesManager.canBuySubscription());
            assertFalse(purchasesManager.isAppStoreSubscriber());
            assertFalse(purchasesManager.isSubscriber());
            assertEquals("", purchasesManager.nameOfSingleItemAppStore());
        } finally {
            server.stop();
        }
    }

    @Test
    public void anUnboughtEditionIsNeitherPreviewedNorBought() throws Exception {
        ContentServer server = ContentServer.start(new File("stubs/content"), 0);
        try {
            AccountTest.useProviders(server);
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 20000));
            Document paid = null;
            // paid ends up as the last document in the catalogue that requires authorisation.
            for (Document document : DocumentManager.sharedManager().documents()) {
                if (document.requiresAuthorisation()) {
                    paid = document;
                }
            }
            assertFalse(paid.isPurchased());

            // A preview requested by the system changes nothing: after 300 ms the state is still 0
            // and no pending error is set.
            PPDocumentUtils.preview(paid, PPDocumentUtils.RequestedBy.System);
            host.runUntil(() -> false, 300);
            assertEquals("a preview does not buy", 0, paid.state());
            assertNull(paid.pendingDownloadError);

            // A purchase requested by the user is refused. The error is stored on the document as
            // pendingDownloadError, an AuthError with code -7, and the state stays 0.
            PPDocumentUtils.purchase(paid, PPDocumentUtils.RequestedBy.User);
            Document asked = paid;
            assertTrue(host.runUntil(() -> asked.pendingDownloadError != null, 20000));
            assertEquals("no provider authorised it: the account is signed out", -7, ((AuthError) paid.pendingDownloadError).code());
            assertEquals(0, paid.state());
            assertFalse(PPPurchasesManager.sharedManager().isCurrentlyAuthorisedFor(paid));
        } finally {
            server.stop();
        }
    }
}
