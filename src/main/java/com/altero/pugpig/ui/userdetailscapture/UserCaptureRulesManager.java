/*
 * Counts each matching analytics event in UserDefaults under CountKeyPrefix plus the event name,
 * and checks every rule after each increment. Once all counts reach their thresholds, it sets
 * CapturedKey and asks the app delegate to capture user details. initWithParameters must be given
 * the rules before events arrive, since with no rules no event is counted. Each overridden
 * tracking method lets the superclass act first.
 */
package com.altero.pugpig.ui.userdetailscapture;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsContext;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.UserDefaults;

/**
 * Watches analytics events against the "Capture User Details" rules from config and opens the user
 * details screen when they are met.
 * The rules name events with the number of times each must have happened ("DocumentOpens",
 * "PageViews", "Downloads"); the counts are kept across launches, every rule must be met, and the
 * screen is opened once.
 */
public class UserCaptureRulesManager extends KGAnalyticsContext {

    static final String CapturedKey = "PPUserDetailsCaptureShown";
    static final String CountKeyPrefix = "PPUserDetailsCaptureCount.";

    /**
     * Maps an event name to its required count; it stays empty until initWithParameters gets a
     * non-null dictionary.
     */
    private Dictionary rules = new Dictionary();

    public KGAnalytics initWithParameters(Dictionary rules) {
        if (rules != null) {
            this.rules = rules;
        }
        init();
        return this;
    }

    @Override
    public void trackDocumentOpen(Document doc) {
        super.trackDocumentOpen(doc);
        countEvent("DocumentOpens");
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pdc, Document doc) {
        super.setPageViewInPageControl(pdc, doc);
        countEvent("PageViews");
    }

    @Override
    public void trackDownloadEnd(Document doc) {
        super.trackDownloadEnd(doc);
        countEvent("Downloads");
    }

    private void countEvent(String event) {
        UserDefaults defaults = new UserDefaults();
        // Returns at once after capture, and ignores events that no rule names, so no count is
        // stored for them.
        if (defaults.boolForKey(CapturedKey) || rules.objectForKey(event) == null) {
            return;
        }
        defaults.setInteger(defaults.integerForKey(CountKeyPrefix + event) + 1, CountKeyPrefix + event);
        // Each increment is saved at once, so counts carry over between launches.
        defaults.synchronize();

        // With rules DocumentOpens 3 and PageViews 10, the third open meets both once 10 page
        // views have been counted.
        if (rulesMet(defaults)) {
            PPLog.Log("UserCaptureRulesManager: rules met, capturing user details");
            // The flag is saved before the screen is requested, so later events return early and
            // the screen is requested once.
            defaults.setBool(true, CapturedKey);
            defaults.synchronize();
            ((AppDelegate) Application.delegate()).captureUserDetails();
        }
    }

    private boolean rulesMet(UserDefaults defaults) {
        for (String event : rules.allKeys()) {
            // A rule is met once its count reaches or passes the required number.
            if (defaults.integerForKey(CountKeyPrefix + event) < rules.integerForKey(event)) {
                return false;
            }
        }
        return true;
    }
}
