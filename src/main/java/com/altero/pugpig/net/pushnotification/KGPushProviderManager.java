/*
 * Lazily created singleton that collects started push providers in the order added, keeping
 * duplicates. The getter is synchronized but addPushProvider is not, so adds from several threads
 * need outside locking.
 */
package com.altero.pugpig.net.pushnotification;

import java.util.ArrayList;

/**
 * Holds the push providers the application has started.
 */
public class KGPushProviderManager {

    private static KGPushProviderManager sharedInstance;
    private final ArrayList<KGPushProvider> _providers = new ArrayList<KGPushProvider>();

    public static synchronized KGPushProviderManager sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new KGPushProviderManager();
        }
        return sharedInstance;
    }

    public void addPushProvider(KGPushProvider provider) {
        _providers.add(provider);
    }
}
