/*
 * Application calls these from its lifecycle callbacks: willResignActive then didEnterBackground
 * when the last started activity stops, and willEnterForeground before didBecomeActive on return.
 */
package com.altero.pugpig.app;

import android.app.Activity;

/**
 * The application's delegate, created and driven by {@link Application}: init and
 * didFinishLaunching once at launch, the activity stack as activities are created and destroyed,
 * and the foreground/background changes.
 */
public interface ApplicationDelegate {

    void init();

    void didFinishLaunching();

    void didBecomeActive();

    void willResignActive();

    void didEnterBackground();

    void willEnterForeground();

    void registerActivity(Activity activity);

    void unregisterActivity(Activity activity);
}
