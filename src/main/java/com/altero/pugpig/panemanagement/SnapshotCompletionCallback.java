/*
 * Receives the web view once snapshotting for it has finished or been skipped.
 */
package com.altero.pugpig.panemanagement;

import com.altero.pugpig.ui.WebView;

public interface SnapshotCompletionCallback {

    void run(WebView webView);
}
