/*
 * Tests the rules that trigger user details capture and the details screen itself. CAPTURE is a
 * plist fragment with a push provider, a single Downloads rule of 1, a required email field and an
 * optional name field. Host.useConfig installs it together with a feed on the local content
 * server. One test drives UserCaptureRulesManager directly. It detects activity starts through
 * started(), which takes the next started intent from the Robolectric application shadow, so each
 * call uses up one start.
 */
package com.altero.pugpig.ui.userdetailscapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.util.Dictionary;

import contentserver.ContentServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * User details capture: the "Capture User Details" rules and the details screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCaptureTest {

    static final String CAPTURE = "<key>Push Provider</key><dict><key>Class</key><string>KGUASDKPushNotificationProvider</string></dict>"
            + "<key>Capture User Details</key><dict><key>Rules</key><dict><key>Downloads</key><integer>1</integer></dict>"
            + "<key>Fields</key><array><dict><key>Key</key><string>email</string><key>Title</key><string>Email</string>"
            + "<key>Required</key><true/></dict><dict><key>Key</key><string>name</string><key>Title</key><string>Name</string></dict></array></dict>";

    static Intent started() {
        // Returns null when no activity has started since the last call; each call removes the
        // intent it returns.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theFirstDownloadOpensTheDetailsScreen() throws Exception {
        ContentServer server = ContentServer.start(new File("stubs/content"), 0);
        try {
            // The feed URL is built from server.port(), so it points at the port the server
            // actually bound.
            Host.useConfig(CAPTURE, Host.feed("Editions", "http://localhost:" + server.port() + "/opds.xml", null));
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            // One download meets the single Downloads rule in CAPTURE, so the details screen must
            // open within 5000 ms.
            host.download("Weather Extra");
            assertTrue(host.runUntil(() -> Application.topActivity() instanceof UserDetailsViewController, 5000));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theScreenOpensOnceWhenEveryRuleIsMet() {
        // Dictionary.setObject takes the value first and then the key: two document opens and one
        // download are required.
        Dictionary rules = new Dictionary();
        rules.setObject(2L, "DocumentOpens");
        rules.setObject(1L, "Downloads");
        UserCaptureRulesManager manager = (UserCaptureRulesManager) new UserCaptureRulesManager().initWithParameters(rules);

        manager.trackDocumentOpen(null);
        manager.trackDownloadEnd(null);
        // After one open and one download, the page view does not complete the rules, so nothing
        // starts yet.
        manager.setPageViewInPageControl(null, (com.altero.pugpig.net.Document) null);
        assertNull("one rule is not met yet", started());

        manager.trackDocumentOpen(null);
        // The second open meets the last rule and starts the details screen.
        assertEquals(UserDetailsViewController.class.getName(), started().getComponent().getClassName());

        manager.trackDocumentOpen(null);
        assertNull("it is asked once", started());
        // A new manager with the same rules must not ask again, so the record that the screen was
        // shown outlives the manager instance.
        manager = (UserCaptureRulesManager) new UserCaptureRulesManager().initWithParameters(rules);
        manager.trackDownloadEnd(null);
        assertNull("on the next start too", started());
    }

    @Test
    public void theFormRefusesAnEmptyRequiredFieldAndSendsTheDetailsToThePushProvider() throws Exception {
        ContentServer server = ContentServer.start(new File("stubs/content"), 0);
        try {
            Host.useConfig(CAPTURE, Host.feed("Editions", "http://localhost:" + server.port() + "/opds.xml", null));
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            // Allows up to 20000 ms for the start screen to load the feed and hand over to the
            // picker.
            assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 20000));

            ((AppDelegate) Application.delegate()).captureUserDetails();
            assertTrue(host.runUntil(() -> Application.topActivity() instanceof UserDetailsViewController, 5000));
            UserDetailsViewController screen = (UserDetailsViewController) Application.topActivity();
            android.view.View root = screen.getWindow().getDecorView();
            // Host.find is given the EditText class and must return the required email field, as
            // the hint check confirms.
            EditText email = (EditText) Host.find(root, EditText.class);
            assertEquals("Email", email.getHint().toString());

            ((Button) Host.findText(root, "Submit")).performClick();
            // Submitting with the email empty sets an error on that field and keeps the screen
            // open.
            assertNotNull("an empty required field is refused", email.getError());
            assertFalse(screen.isFinishing());

            email.setText("reader@example.com");
            ((Button) Host.findText(root, "Submit")).performClick();
            assertTrue(screen.isFinishing());
            // The details must reach the push provider, seen as a UALib log line that names the
            // email tag group.
            assertTrue(ShadowLog.getLogsForTag("UALib").stream().anyMatch(l -> l.msg.equals("tag group email: [reader@example.com]")));
        } finally {
            server.stop();
        }
    }
}
