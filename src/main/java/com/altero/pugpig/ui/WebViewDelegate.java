/*
 * Implemented by the owner of a WebView to learn that a page finished or failed loading, and to
 * approve or take over each navigation.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.net.URLRequest;

/**
 * Told about the loading of a WebView's page and about the navigations it asks for.
 */
public interface WebViewDelegate {

    void webViewDidFinishLoad(WebView webView);

    /**
     * The web view blocks every navigation and asks here; a delegate that wants the request loads
     * it itself.
     */
    boolean webViewShouldStartLoadWithRequest(WebView webView, URLRequest request, int navigationType);

    void webViewDidFailLoadWithError(WebView webView, Exception error);
}
