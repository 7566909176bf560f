/*
 * Shows a full-screen WebView with JavaScript enabled, opens url if it was set before viewDidLoad,
 * and steps back through the page history before leaving the screen.
 */
package com.altero.pugpig.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altero.pugpig.app.AppCompatViewController;

import java.net.URL;

/**
 * Shows a web link inside the app (config "Open External Links In Browser" set to false).
 */
public class PPBrowserViewController extends AppCompatViewController {

    public URL url;

    private WebView webView;

    @Override
    public void viewDidLoad() {
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        if (url != null) {
            webView.loadUrl(url.toExternalForm());
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
