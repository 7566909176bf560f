/*
 * Lets the host of a web page place the page's full-screen view on screen and take it away again.
 */
package com.altero.pugpig.ui;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Told when a page shows or hides a full-screen custom view (HTML5 video).
 */
public interface WebViewCustomViewDelegate {

    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void onHideCustomView();
}
