/*
 * Maps a plain activity's callbacks onto the ViewController lifecycle methods, which do nothing
 * here until a subclass overrides them. There is no layout of its own. onCreate records the
 * starting orientation, and onPostResume adds a viewDidAppear step after viewWillAppear. Back
 * presses keep the activity's default behaviour.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;

/**
 * A view controller on a plain activity that builds its views in code. onCreate initialises
 * through the launcher (initWith... or init, then its onInit callbacks), then calls viewDidLoad;
 * the other lifecycle methods follow the activity's.
 */
public class StandardViewController extends Activity implements ViewController {

    /**
     * Updated only on rotation; the rotation hooks run only when a new configuration's orientation
     * differs from this one.
     */
    private int interfaceOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        interfaceOrientation = getResources().getConfiguration().orientation;

        // Without a launcher for this intent, init runs and no launcher callbacks follow
        // viewDidLoad.
        ViewLauncher launcher = ViewLauncher.launcherForIntent(getIntent());
        if (launcher != null) {
            launcher.initViewController(this);
        } else {
            init();
        }

        viewDidLoad();

        if (launcher != null) {
            launcher.viewDidLoad(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewWillAppear();
        KGAnalyticsManager.sharedInstance().trackViewWillAppear(this);
    }

    @Override
    protected void onPostResume() {
        // onPostResume comes after onResume has finished, so viewDidAppear always follows
        // viewWillAppear and its tracking.
        super.onPostResume();
        viewDidAppear();
    }

    @Override
    protected void onPause() {
        // Disappear hook and tracking run before super.onPause, the mirror of onResume.
        viewWillDisappear();
        KGAnalyticsManager.sharedInstance().trackViewWillDisappear(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        viewDidUnload();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Example: from landscape (2) to portrait (1), willRotate gets 1 before the activity
        // handles the change and didRotate gets 2 after. A change that keeps the orientation calls
        // neither.
        int fromInterfaceOrientation = interfaceOrientation;
        boolean rotating = newConfig.orientation != fromInterfaceOrientation;

        if (rotating) {
            willRotateToInterfaceOrientation(newConfig.orientation);
        }

        super.onConfigurationChanged(newConfig);

        if (rotating) {
            interfaceOrientation = newConfig.orientation;
            didRotateFromInterfaceOrientation(fromInterfaceOrientation);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        didReceiveMemoryWarning();
    }

    @Override
    public void init() {
    }

    @Override
    public void viewDidLoad() {
    }

    @Override
    public void viewWillAppear() {
    }

    /**
     * Called from onPostResume, after viewWillAppear; empty here.
     */
    public void viewDidAppear() {
    }

    @Override
    public void viewWillDisappear() {
    }

    @Override
    public void viewDidUnload() {
    }

    @Override
    public void didReceiveMemoryWarning() {
    }

    @Override
    public void willRotateToInterfaceOrientation(int interfaceOrientation) {
    }

    @Override
    public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * The activity's content view.
     */
    @Override
    public ViewGroup view() {
        return (ViewGroup) findViewById(android.R.id.content);
    }

    @Override
    public void presentViewController(ViewLauncher launcher) {
        startActivity(launcher.intent(this));
    }

    @Override
    public void dismissViewController() {
        // Closes this activity only; the screen below it comes back.
        finish();
    }
}
