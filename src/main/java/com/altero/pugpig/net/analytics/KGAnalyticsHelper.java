/*
 * Sets up analytics: installs the shared KGAnalyticsManager, and builds configured provider
 * classes by name through PPCustomClassHelper, initialising each with its config parameters.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;

public class KGAnalyticsHelper {

    /**
     * Makes analytics the instance that KGAnalyticsManager.sharedInstance() returns.
     */
    public static void createSharedInstanceWithAnalytics(KGAnalyticsManager analytics) {
        // Writes the manager's static field directly, replacing any instance set before.
        KGAnalyticsManager.sharedInstance = analytics;
    }

    /**
     * Creates the provider class named className (a full name, or a simple name in this package)
     * and initialises it with params. Returns null when no such KGAnalytics class can be created.
     */
    public static KGAnalytics customAnalyticsClass(String className, Dictionary params) {
        KGAnalytics analytics = PPCustomClassHelper.instanceFromName(className, "com.altero.pugpig.net.analytics", KGAnalytics.class);
        if (analytics == null) {
            PPLog.Log("KGAnalyticsHelper: Could not create analytics provider %s", className);
            return null;
        }
        // init answers a general object, hence the cast back to KGAnalytics.
        return (KGAnalytics) analytics.init(params);
    }
}
