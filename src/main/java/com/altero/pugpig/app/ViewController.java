/*
 * Callers reach a screen's Android context and root view group through getContext and view;
 * presentViewController takes a ViewLauncher, which carries the class and initWith... arguments of
 * the screen to show. IntentCompletionHandler is a callback that receives an activity result code
 * and its intent data.
 */
package com.altero.pugpig.app;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

/**
 * A screen of the app. Implemented by the activity bases {@link AppCompatViewController} and
 * {@link StandardViewController}, which run the lifecycle: init (or the launcher's initWith...
 * method), the launcher's onInit callbacks, viewDidLoad, then viewWillAppear / viewWillDisappear
 * as the screen shows and hides, and viewDidUnload when it goes.
 */
public interface ViewController {

    interface IntentCompletionHandler {
        void run(int resultCode, Intent data);
    }

    void init();

    void viewDidLoad();

    void viewWillAppear();

    void viewWillDisappear();

    void viewDidUnload();

    void didReceiveMemoryWarning();

    void willRotateToInterfaceOrientation(int interfaceOrientation);

    void didRotateFromInterfaceOrientation(int fromInterfaceOrientation);

    Context getContext();

    ViewGroup view();

    void presentViewController(ViewLauncher launcher);

    void dismissViewController();
}
