/*
 * Checks the shared analytics manager's filtering and opt-out by counting log lines under each
 * provider's tag. logged is also used by AnalyticsTest. The opt-out test turns analytics back on
 * in finally, because the choice is stored and would otherwise silence providers in later tests.
 */
package com.altero.pugpig.net.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.app.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The analytics manager's rules, with the providers the shipped Config.plist names (set up at the start): a screen
 * view repeated without another in between reaches no provider again; opting out stops the providers and is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsRulesTest {

    /** Lines that the log provider (tag PPLog) or a stand-in SDK logged with the text. */
    static long logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    @Test
    public void aRepeatedScreenViewIsDropped() {
        KGAnalyticsManager analytics = KGAnalyticsManager.sharedInstance();
        analytics.setScreen("/Storefront");
        // The counts after the first view are kept so the repeat can be shown to add nothing.
        long log = logged("PPLog", "SCREEN: /Storefront");
        long ga = logged("GAv4", "&cd=/Storefront");
        assertTrue(log > 0 && ga > 0);

        analytics.setScreen("/Storefront");
        assertEquals(log, logged("PPLog", "SCREEN: /Storefront"));
        assertEquals(ga, logged("GAv4", "&cd=/Storefront"));

        // With another screen in between, the same screen goes out again, so the GA count doubles:
        // ga lines after the first view, 2 × ga after this one.
        analytics.setScreen("/Feedpicker");
        analytics.setScreen("/Storefront");
        assertEquals(2 * ga, logged("GAv4", "&cd=/Storefront"));
    }

    @Test
    public void optingOutStopsTheProvidersAndIsKept() throws Exception {
        KGAnalyticsManager analytics = KGAnalyticsManager.sharedInstance();
        analytics.trackSearchOpened();
        assertTrue(logged("GAv4", "&ea=SearchOpened") > 0);
        assertTrue(logged("FA", "logEvent: SearchOpened") > 0);
        // Clearing the log makes the counts below reflect only calls made while analytics is
        // disabled.
        ShadowLog.clear();
        try {
            // as the Privacy panel's switch does
            analytics.setEnabled(false);
            analytics.trackSearchOpened();
            assertEquals(0, logged("GAv4", "&ea=SearchOpened"));
            assertEquals(0, logged("FA", "logEvent: SearchOpened"));

            new Host().restart();
            // A freshly initialised manager after the restart reads the stored choice and reports
            // disabled.
            assertFalse("the next start's manager reads the choice", ((KGAnalyticsManager) new KGAnalyticsManager().init()).isEnabled());
            KGAnalyticsManager.sharedInstance().trackSearchOpened();
            assertEquals("providers set up at the next start are off", 0, logged("GAv4", "&ea=SearchOpened"));
        } finally {
            analytics.setEnabled(true);
        }
    }
}
