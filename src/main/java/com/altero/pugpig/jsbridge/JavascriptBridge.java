package com.altero.pugpig.jsbridge;

import com.altero.pugpig.ui.PagedDocControl;

import java.net.URL;

/** Handles the page command URLs (pugpig:...) that nothing else in the app routes. */
public class JavascriptBridge {
    private static JavascriptBridge sharedBridge;

    public static synchronized JavascriptBridge sharedBridge() {
        if (sharedBridge == null) {
            sharedBridge = new JavascriptBridge();
        }
        return sharedBridge;
    }

    public void didExecuteCommand(PagedDocControl pagedDocControl, URL url) {
        throw new UnsupportedOperationException("unwritten");
    }
}
