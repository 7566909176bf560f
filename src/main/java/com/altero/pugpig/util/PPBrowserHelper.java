package com.altero.pugpig.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.ui.PPBrowserViewController;

import java.net.URL;

public class PPBrowserHelper {

    /** Set from the config's "Open External Links In Browser". */
    public static boolean linksOpenInExternalBrowser = true;

    /**
     * Opens the URL in the browser, or in the app when the config says links open in the app.
     */
    public static void openURL(URL url) {
        openURL(url, !linksOpenInExternalBrowser);
    }

    /**
     * Opens the URL in the app's own web view when inApp is true, otherwise in the app that
     * handles it (the browser for http links).
     */
    public static void openURL(final URL url, boolean inApp) {
        if (inApp) {
            PPAppUtils.startViewController(PPBrowserViewController.class, new RunnableWith<PPBrowserViewController>() {
                @Override
                public void run(PPBrowserViewController viewController) {
                    viewController.url = url;
                }
            });
            return;
        }
        Activity activity = Application.topActivity();
        Context context = activity != null ? activity : Application.context();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toExternalForm()));
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PPLog.Log("PPBrowserHelper: no app can open %s", url);
        }
    }
}
