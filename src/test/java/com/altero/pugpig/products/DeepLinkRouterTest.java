/*
 * Routes links through AppDelegate.handleDeepLink, and in places routeInternalAppURL or
 * PPBrowserHelper, with the app running. Most tests check the intent the app asked to start
 * through started(); some check the endpoint or the screen that ends up on top. Before each test
 * it starts a content server on a free port, writes a config with a custom command provider and
 * the account providers, and resets the purchases manager so the providers come from that config.
 * startApp must run before route, because it sets appDelegate once the storefront is up. After
 * each test the providers are reset and the server is stopped.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.settings.AccountTest;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.ui.PPBrowserViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPBrowserHelper;

import contentserver.ContentServer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The command link router (AppDelegate.handleDeepLink): each host and its parameters, with the app running.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkRouterTest {

    /** A custom command URL provider named in the test's config ("Custom Command Urls"). */
    public static class Recorder implements PPCommandUrl {
        /**
         * Static because the config names the class and the app makes its own instance, so the
         * test can only see what that instance received through class fields.
         */
        static Dictionary parameters;
        /**
         * Never cleared, so it collects every link the provider is offered. Tests read the last
         * entry.
         */
        static final ArrayList<Uri> links = new ArrayList<>();

        public void initWithParameters(Dictionary parameters) {
            Recorder.parameters = parameters;
        }

        public boolean executeCommand(Uri commandUri) {
            links.add(commandUri);
            // Claims only links whose host is "mine"; it reports any other link as not handled.
            return commandUri.getHost().equals("mine");
        }
    }

    ContentServer server;
    Host host;
    AppDelegate appDelegate;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which server.port() reports later.
        server = ContentServer.start(new File("stubs/content"), 0);
        Host.useConfig("<key>Custom Command Urls</key><dict><key>" + Recorder.class.getName()
                + "</key><dict><key>Name</key><string>recorder</string></dict></dict>" + AccountTest.providers(server),
                Host.feed("Editions", "http://localhost:" + server.port() + "/opds.xml", null));
        // The account providers, made once per process
        PPPurchasesManager.sharedManager().resetAuthorisationProviders();
        // Providers are set up again after the reset, so they are built from the config just
        // written.
        PPPurchasesManager.sharedManager().setup();
        host = new Host();
    }

    /** Launches the app (with the intent) and runs it until the storefront is up. */
    void startApp(Intent intent) throws Exception {
        host.launch(StartViewController.class, intent);
        // Tests route links only after this point, since appDelegate is null until then.
        assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 20000));
        appDelegate = (AppDelegate) Application.delegate();
    }

    @After
    public void stop() {
        PPPurchasesManager.sharedManager().resetAuthorisationProviders();
        server.stop();
    }

    /** The activity the app asked the host to start, left unstarted. */
    static Intent started() {
        // Pops the next queued start request, or returns null when the app asked for none. Some
        // tests assert exactly that null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    boolean route(String link) {
        return appDelegate.handleDeepLink(Uri.parse(link));
    }

    @Test
    public void settingsAndAccountLinksOpenTheirScreenAtTheRowAsked() throws Exception {
        startApp(new Intent(Intent.ACTION_MAIN));
        assertTrue(route("pugpig://settings?index=2"));
        Intent intent = started();
        assertEquals(SettingsViewController.class.getName(), intent.getComponent().getClassName());
        // The routed index reaches the settings screen as an int extra.
        assertEquals(2, intent.getIntExtra(SettingsViewController.MENU_OPTION_INDEX, -1));

        assertTrue(route("pugpig://settings?title=General"));
        assertEquals("General", started().getStringExtra(SettingsViewController.MENU_OPTION_TITLE));

        assertTrue(route("pugpig://settings"));
        intent = started();
        // The default of -5 would come back if the extra were missing, so getting -1 shows the
        // router sets -1 explicitly when no index is given.
        assertEquals(-1, intent.getIntExtra(SettingsViewController.MENU_OPTION_INDEX, -5));
        assertNull(intent.getStringExtra(SettingsViewController.MENU_OPTION_TITLE));

        assertTrue(route("pugpig://account?index=1"));
        intent = started();
        assertEquals(AccountViewController.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra(SettingsViewController.MENU_OPTION_INDEX, -1));

        assertTrue(route("pugpig://account?title=Sign%20in"));
        // The %20 in the query arrives decoded as a space.
        assertEquals("Sign in", started().getStringExtra(SettingsViewController.MENU_OPTION_TITLE));

        // A query with no provider key still routes, and nothing selects a row.
        assertTrue("an unknown provider opens the account screen at its top", route("pugpig://login?Nobody"));
        intent = started();
        assertEquals(AccountViewController.class.getName(), intent.getComponent().getClassName());
        assertEquals(-1, intent.getIntExtra(SettingsViewController.MENU_OPTION_INDEX, -5));
    }

    @Test
    public void subscribeAndProviderLinksReachTheAccountProviders() throws Exception {
        startApp(new Intent(Intent.ACTION_MAIN));

        assertTrue(route("pugpig://login?provider=SUBSCRIBER"));
        Intent intent = started();
        assertEquals(AccountViewController.class.getName(), intent.getComponent().getClassName());
        // The SUBSCRIBER provider is the account screen's first row.
        assertEquals("the provider's row", 0, intent.getIntExtra(SettingsViewController.MENU_OPTION_INDEX, -1));

        assertTrue(route("pugpig://subscribe"));
        // Advances the main looper's clock past the half-second delay before the purchase starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the purchase starts half a second later
        assertTrue("the store's purchase runs (and the stand-in refuses it)", host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && "The store did not complete this purchase.".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()), 5000));
    }

    @Test
    public void scrapbookStorefrontAndPreviewLinks() throws Exception {
        startApp(new Intent(Intent.ACTION_MAIN));
        assertTrue("a page's command", appDelegate.routeInternalAppURL(new URL("pugpig://scrapbook")));
        assertEquals(ScrapbookingViewController.class.getName(), started().getComponent().getClassName());

        assertTrue("the storefront is already up", route("pugpig://storefront"));
        // true with nothing started means the router kept the screen that was already up.
        assertNull(started());

        assertTrue("a web link with no path is the storefront", route("http://example.com/"));
        assertNull(started());

        assertTrue(route("pugpig://previewfeed?code=ab%20c"));
        // The code's escaped space is decoded and then re-encoded as a plus in the endpoint path,
        // so "ab%20c" becomes ab+c.
        assertEquals("http://localhost:" + server.port() + "/pugpig_previews/codes/ab+c/endpoint.xml", appDelegate.activeEndpoint());
    }

    @Test
    public void contentDownloadAndWebLinks() throws Exception {
        startApp(new Intent(Intent.ACTION_MAIN));
        // An edition the catalogue does not list makes handleDeepLink return false.
        assertFalse("an edition the catalogue does not list", route("pugpig://content?editionID=com.sample.none&pageURL=http://example.com/a.html"));

        String page = "http://localhost:" + server.port() + "/editions/atom/page1.html";
        assertTrue("a web page that names no edition", route(page));
        // host.outside collects the intents sent out of the app, such as the one that opens the
        // browser.
        assertTrue(host.runUntil(() -> host.outside.size() == 1, 10000));
        assertEquals("goes to the browser", page, host.outside.get(0).getDataString());
        assertTrue("over the storefront", host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 5000));

        assertTrue(route("pugpig://download?editionID=com.sample.single"));
        Document edition = DocumentManager.sharedManager().documentWithUuid("com.sample.single");
        // 5 is the state this test treats as downloaded.
        assertTrue("the edition is downloaded", host.runUntil(() -> edition.state() == 5, 20000));
    }

    @Test
    public void aLinkFromOutsideWaitsForTheStorefront() throws Exception {
        // A new process: no screen of an earlier test's run is up
        ReflectionHelpers.setStaticField(Application.class, "topActivity", new WeakReference<Activity>(null));
        host.launch(StartViewController.class, new Intent(Intent.ACTION_VIEW, Uri.parse("pugpig://settings?title=Privacy")));
        // The catalogue answers before the system creates the start screen that the link was handed to
        AppDelegate appDelegate = (AppDelegate) Application.delegate();
        // Idles the main looper one pass at a time until the catalogue update is done, before the
        // start screen given the link is created.
        while (!appDelegate.hasUpdatedOPDS()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(host.runUntil(() -> Application.topActivity() instanceof SettingsViewController, 20000));
        assertEquals("Privacy", Application.topActivity().getIntent().getStringExtra(SettingsViewController.MENU_OPTION_TITLE));
        // The settings screen must sit over the storefront, not replace it.
        assertTrue("over the storefront", appDelegate.runningActivityOfType(DocumentPickerViewController.class) != null);
    }

    @Test
    public void otherLinksGoToTheConfiguredProviders() throws Exception {
        startApp(new Intent(Intent.ACTION_MAIN));
        // The provider received the inner dictionary from its config entry, whose Name is
        // "recorder".
        assertEquals("recorder", Recorder.parameters.objectForKey("Name"));
        assertTrue(route("pugpig://mine?x=1"));
        // Reads the last entry, since the list also holds links offered to the provider earlier.
        assertEquals("pugpig://mine?x=1", Recorder.links.get(Recorder.links.size() - 1).toString());
    }

    @Test
    public void webLinksOpenInTheBrowserOrInTheApp() throws Exception {
        startApp(new Intent(Intent.ACTION_MAIN));
        URL url = new URL("http://example.com/a.html");
        PPBrowserHelper.openURL(url);
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url.toString(), intent.getDataString());

        // Static, so it stays false until it is set back two calls later.
        PPBrowserHelper.linksOpenInExternalBrowser = false; // config "Open External Links In Browser" false
        PPBrowserHelper.openURL(url, false);
        // Passing false as the second argument takes the browser intent even while in-app links
        // are configured.
        assertEquals("the deep link fallback always takes the browser", Intent.ACTION_VIEW, started().getAction());

        // The one-argument form follows the flag, here false, so this call opens the in-app
        // browser screen.
        PPBrowserHelper.openURL(url);
        // Restored before the assertions, so a failure below does not leave the flag false.
        PPBrowserHelper.linksOpenInExternalBrowser = true;
        assertTrue(host.runUntil(() -> Application.topActivity() instanceof PPBrowserViewController, 5000));
        // The in-app browser's web view must have loaded the same address.
        assertEquals(url.toString(), shadowOf((android.webkit.WebView) Host.find(Application.topActivity().getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl());
    }
}
