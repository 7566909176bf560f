/*
 * Shows one bundled HTML page in a WebView as a settings or account panel. The asset is chosen
 * from the panel's menu id and index, and taps on pugpig: links go to the app delegate's router
 * instead of loading in the view.
 */
package com.altero.pugpig.products.settings.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPStringUtils;

/**
 * A bundled page of the settings or account menu: settings_N.html or account_N.html from the
 * app's assets. Links to the app's own commands (pugpig://...) are routed by the app.
 */
public class WebContentFragment extends BaseFragment {

    /** The asset this panel shows, from its id (settings_webcontent_N or account_webcontent_N). */
    public String pageName() {
        // Any id not starting with "account_" falls back to settings. An account_ id with a
        // menuIndex() of 2 gives account_2.html.
        String prefix = menuId().startsWith("account_") ? "account" : "settings";
        return PPStringUtils.machineFormat("%s_%d.html", prefix, menuIndex());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.setBackgroundColor(PPTheme.currentTheme().settingsBackgroundColor());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Returning true stops the WebView loading the URL. That happens only for the
                // pugpig scheme when the router reports the link handled, so every other link, and
                // a pugpig link the router declines, loads in the view itself.
                return "pugpig".equals(uri.getScheme()) && ((AppDelegate) Application.delegate()).routeInternalAppUri(uri);
            }
        });
        webView.loadUrl("file:///android_asset/" + pageName());
        return webView;
    }
}
