package com.altero.pugpig.ui.userdetailscapture;

import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsContext;
import com.altero.pugpig.util.Dictionary;

/**
 * Watches analytics events against the "Capture User Details" rules from config and opens the user
 * details screen when they are met.
 */
public class UserCaptureRulesManager extends KGAnalyticsContext {

    public KGAnalytics initWithParameters(Dictionary rules) {
        throw new UnsupportedOperationException("unwritten");
    }
}
