/*
 * Checks how the app picks a catalogue when the config lists several feeds. In the first test each
 * feed carries an autoselect condition, and the SIM country plus whether a choice was made before
 * decide which one pickEndpoint sets. In the second test no condition matches, so pickEndpoint
 * sets nothing and opens the feed picker; the user's choice is then kept in user defaults and read
 * again by a new AppDelegate.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.util.UserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Which catalogue the app reads when Config.plist lists several ("OPDS Feeds").
 */
@RunWith(RobolectricTestRunner.class)
public class EndpointChoiceTest {

    static final String A = "http://localhost:8000/a.xml";
    static final String B = "http://localhost:8000/b.xml";
    static final String C = "http://localhost:8000/c.xml";

    /**
     * The country comes from the shadowed SIM, and the tests pass it in lower case.
     */
    static void setCountry(String iso) {
        TelephonyManager telephony = (TelephonyManager) Application.context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso(iso);
    }

    @Test
    public void autoselectConditionsPickTheFeed() throws Exception {
        // The third argument of feed is the autoselect condition: "*" matches anywhere, a country
        // code matches that SIM country, and "firstrun:" limits the match to the first pick.
        Host.useFeeds(Host.feed("World", A, "*"), Host.feed("UK", B, "GB"), Host.feed("France", C, "firstrun:FR"));
        AppDelegate appDelegate = (AppDelegate) Application.delegate();

        setCountry("fr");
        appDelegate.pickEndpoint();
        assertEquals("a first-run condition counts before any choice", C, appDelegate.activeEndpoint());

        // Clearing the active endpoint makes the next pickEndpoint choose afresh rather than keep
        // the current choice.
        appDelegate.setActiveEndpoint(null);
        appDelegate.pickEndpoint();
        assertEquals("afterwards the wildcard is the fallback", A, appDelegate.activeEndpoint());

        appDelegate.setActiveEndpoint(null);
        setCountry("gb");
        appDelegate.pickEndpoint();
        assertEquals("a country match beats an earlier wildcard", B, appDelegate.activeEndpoint());
    }

    @Test
    public void withNoAutoselectTheUserPicksAndTheChoiceIsKept() throws Exception {
        // One feed has no condition and the other wants DE, so a gb SIM matches neither.
        Host.useFeeds(Host.feed("World", A, null), Host.feed("UK", B, "DE"));
        setCountry("gb");
        AppDelegate appDelegate = (AppDelegate) Application.delegate();
        Host host = new Host();

        appDelegate.pickEndpoint();
        assertNull(appDelegate.activeEndpoint());
        assertTrue(host.runUntil(() -> Application.topActivity() instanceof FeedPickerViewController, 5000));

        ListView feeds = (ListView) Host.find(Application.topActivity().getWindow().getDecorView(), ListView.class);
        assertEquals(2, feeds.getCount());
        // Position 1 is the second feed, UK, whose address is B.
        feeds.performItemClick(feeds.getChildAt(1), 1, 1);

        assertEquals(B, appDelegate.activeEndpoint());
        // The choice is stored under KGActiveEndpoint.
        assertEquals(B, new UserDefaults().stringForKey("KGActiveEndpoint"));
        // A fresh AppDelegate reads the stored key, which shows the choice survives a new start.
        assertEquals("a new start keeps it", B, new AppDelegate().activeEndpoint());
        assertTrue("and the app goes on from there", host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 30000));
    }
}
