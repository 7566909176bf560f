/*
 * A last-resort sink for page commands. It keeps one shared instance and logs each command it
 * receives, together with the page number of the control that sent it.
 */
package com.altero.pugpig.jsbridge;

import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.PPLog;

import java.net.URL;

/** Handles the page command URLs (pugpig:...) that nothing else in the app routes. */
public class JavascriptBridge {
    private static JavascriptBridge sharedBridge;

    public static synchronized JavascriptBridge sharedBridge() {
        // Created on first use; the method is synchronized, so threads racing here get the same
        // instance.
        if (sharedBridge == null) {
            sharedBridge = new JavascriptBridge();
        }
        return sharedBridge;
    }

    /** The last stop of a page command: no handler of this app takes it, so it is logged and dropped. */
    public void didExecuteCommand(PagedDocControl pagedDocControl, URL url) {
        PPLog.Log("JavascriptBridge: no handler for command %s on page %d", url, pagedDocControl.pageNumber());
    }
}
