package com.altero.pugpig.products;

/**
 * System notifications about documents being downloaded.
 */
public class DocumentNotificationManager {

    private static DocumentNotificationManager sharedManager;

    public static synchronized DocumentNotificationManager sharedManager() {
        if (sharedManager == null) {
            sharedManager = new DocumentNotificationManager();
        }
        return sharedManager;
    }

    public void notifyAllDownloading() {
        throw new UnsupportedOperationException("unwritten");
    }
}
