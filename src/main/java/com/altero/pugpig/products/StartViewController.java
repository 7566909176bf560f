/*
 * Builds a splash with a centred logo and a bottom progress indicator, then drives start-up
 * through AppDelegate: init, endpoint choice, an immediate move on if the catalogue is already
 * updated, and the launch intent's deep link. Until the catalogue arrives it waits for
 * PPDocumentSetChanged. moveOn then returns to the document picker and routes any command link
 * held back in delayedDeepLink. A pending content link, or a non-null AppDelegate.deepLink, keeps
 * moveOn from leaving this screen.
 */
package com.altero.pugpig.products;

import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.ActivityIndicatorView;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPDeepLinkUtils;

import java.lang.ref.WeakReference;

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

    /**
     * Shown only while there is an active endpoint (see updateSplashScreen).
     */
    private ActivityIndicatorView progress;

    private AppDelegate appDelegate() {
        return (AppDelegate) Application.delegate();
    }

    @Override
    public void viewDidLoad() {
        PPTheme.currentTheme().setOrientation(this, "Splash.LockOrientation");

        int backgroundColor = PPTheme.currentTheme().colorForKey("Picker.BackgroundColor");
        FrameLayout splash = new FrameLayout(this);
        splash.setBackgroundColor(backgroundColor);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        splash.addView(logo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        progress = new ActivityIndicatorView(this);
        progress.setStyleForColor(backgroundColor);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // The indicator sits 48dp above the bottom edge, below the centred logo.
        progressParams.bottomMargin = (int) PPTheme.dpToPixels(48);
        splash.addView(progress, progressParams);
        setContentView(splash);

        // documentSetChanged is named here as a string, so renaming that method breaks the
        // callback; viewDidUnload removes the observer again.
        NotificationCenter.addObserver(this, "documentSetChanged", "PPDocumentSetChanged", null);

        AppDelegate appDelegate = appDelegate();
        appDelegate.init();
        // The endpoint first: its splash screen drops the launchers of screens not yet started,
        // such as the start screen a deep link asks for
        appDelegate.pickEndpoint();
        // With the catalogue in, the storefront is asked for first, so that a link's screen opens over it
        if (appDelegate.hasUpdatedOPDS()) {
            moveOn();
        }
        if (getIntent().getData() != null) {
            appDelegate.handleDeepLink(getIntent().getData());
        }

        if (contentDeepLink != null) {
            // The controller is held only weakly while the link loads; finishedContentDeepLink
            // clears the field, and moveOn can proceed only after that.
            PPDeepLinkUtils.loadDeepLink(contentDeepLink, new WeakReference<StartViewController>(this));
        }
        updateSplashScreen();
    }

    @Override
    public void viewDidUnload() {
        NotificationCenter.removeObserver(this, "PPDocumentSetChanged", null);
    }

    public void updateSplashScreen() {
        // INVISIBLE rather than GONE keeps the indicator's space, so the layout does not shift
        // once an endpoint is picked.
        progress.setVisibility(appDelegate().activeEndpoint() != null ? ImageView.VISIBLE : ImageView.INVISIBLE);
    }

    public void finishedContentDeepLink() {
        contentDeepLink = null;
    }

    // The catalogue has loaded: while this screen is on top, move on
    private void documentSetChanged() {
        // A null top activity counts as this screen, so the move also happens before any activity
        // is recorded as on top.
        if (Application.topActivity() == null || Application.topActivity() == this) {
            moveOn();
        }
    }

    // To the storefront (unless a content link is still being opened, or a command link still waits
    // for the start screen it was handed to), then run a command link that waited for the app to be up.
    private void moveOn() {
        // isFinishing skips the move when this activity is already closing.
        if (contentDeepLink == null && appDelegate().deepLink == null && !isFinishing()) {
            AppDelegate appDelegate = appDelegate();
            appDelegate.returnToDocumentPicker();
            if (delayedDeepLink != null) {
                // The field is cleared before routing, so a moveOn reached again during routing
                // cannot route the same link twice.
                Uri deepLink = delayedDeepLink;
                delayedDeepLink = null;
                appDelegate.routeInternalAppUri(deepLink);
            }
        }
    }
}
