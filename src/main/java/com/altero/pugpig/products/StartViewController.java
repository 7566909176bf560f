package com.altero.pugpig.products;

import android.net.Uri;

import com.altero.pugpig.app.AppCompatViewController;

/**
 * The launcher screen: splash, endpoint choice and deep links, until the storefront or a
 * document takes over.
 */
public class StartViewController extends AppCompatViewController {

    /**
     * A web link to content, opened once the catalogue is loaded.
     */
    public Uri contentDeepLink;

    /**
     * A command link that arrived before the app was running, routed once it is up.
     */
    public Uri delayedDeepLink;

    @Override
    public void viewDidLoad() {
        throw new UnsupportedOperationException("unwritten");
    }

    public void updateSplashScreen() {
        throw new UnsupportedOperationException("unwritten");
    }

    public void finishedContentDeepLink() {
        throw new UnsupportedOperationException("unwritten");
    }
}
