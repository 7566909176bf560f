/*
 * Posts one progress notification for each document in state 3 or 4, through a lazily created
 * shared instance.
 */
package com.altero.pugpig.products;

import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;

import java.util.Locale;

/**
 * System notifications about documents being downloaded.
 */
public class DocumentNotificationManager {

    private static DocumentNotificationManager sharedManager;

    /**
     * Synchronized so that first calls from several threads create only one instance.
     */
    public static synchronized DocumentNotificationManager sharedManager() {
        if (sharedManager == null) {
            sharedManager = new DocumentNotificationManager();
        }
        return sharedManager;
    }

    /**
     * Shows a notification for each document being downloaded.
     */
    public void notifyAllDownloading() {
        for (Document document : DocumentManager.sharedManager().documents()) {
            if (document.state() == 3 || document.state() == 4) {
                // Truncated, not rounded: progress 0.457 shows as 45%.
                String progress = String.format(Locale.getDefault(), "%d%%", (int) (document.downloadProgress() * 100));
                // The id comes from the document's uuid, so every call uses the same id for a
                // given document.
                PPAppUtils.showNotification(document.uuid().hashCode(), document.name(), progress, progress, null);
            }
        }
    }
}
