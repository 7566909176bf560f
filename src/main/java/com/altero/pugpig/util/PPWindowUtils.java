/*
 * Window-level helpers for the current activity: hiding the soft keyboard and showing or hiding
 * the status and navigation bars. hideKeyboard tries the given activity first and then the top
 * view controller. The bar methods work on Application.topActivity(). They return at once while
 * toggleSystemBars is false; otherwise they pad a container by the bar heights or switch the
 * system UI flags, picking the flags by API level.
 */
package com.altero.pugpig.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.altero.pugpig.app.Application;

public class PPWindowUtils {

    /**
     * Gates resizeContainerForSystemBars and showSystemBars; it starts false, so both return
     * without doing anything.
     */
    private static boolean toggleSystemBars = false;

    /**
     * A null activity, or one with no focused view, goes straight to the fallback below.
     */
    public static void hideKeyboard(Activity activity) {

        boolean fullyHidden = false;
        if (activity != null)  {
            View view = activity.getCurrentFocus();
            InputMethodManager inputManager = (InputMethodManager) Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (view != null) {
                // hideSoftInputFromWindow returns true only when it hid the keyboard, and false
                // leads to the fallback.
                fullyHidden = inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        // Fall back to the top view controller's focused view
        if (!fullyHidden && Application.topViewController() != null) {
            // The top view controller is cast to Activity, so it must be one whenever it is
            // non-null.
            View view = ((Activity) Application.topViewController()).getCurrentFocus();
            InputMethodManager inputManager = (InputMethodManager) Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (view != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

        }
    }

    /**
     * Reads the app's own status_bar_height dimension, not a value measured from the system. It
     * returns 0 when there is no top activity.
     */
    private static int getStatusBarHeight() {

        Activity activity = Application.topActivity();
        if (activity == null) {
            return 0;
        }
        int id = com.altero.pugpig.products.lib.R.dimen.status_bar_height;
        int result = 0;
        if (id > 0) {

            result = activity.getResources().getDimensionPixelSize(id);

        }
        return result;
    }

    /**
     * Like getStatusBarHeight, but reads the navigation_bar_height dimension.
     */
    public static int getNavigationBarHeight() {
        Activity activity = Application.topActivity();

        if (activity == null) {
            return 0;
        }
        int id = com.altero.pugpig.products.lib.R.dimen.navigation_bar_height;
        int result = 0;
        if (id > 0) {

            result = activity.getResources().getDimensionPixelSize(id);

        }
        return result;
    }

    /**
     * Landscape pads only the top for the status bar; other orientations also pad the bottom for
     * the navigation bar.
     */
    public static void resizeContainerForSystemBars(View containerView, int orientation) {

        if (! toggleSystemBars) {
            return;
        }

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            containerView.setPadding(0, getStatusBarHeight(), 0, 0);
        } else {
            containerView.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());

        }
    }

    /**
     * Only for API 16 and above. Showing sets LAYOUT_STABLE and LAYOUT_FULLSCREEN, so the content
     * is laid out behind the status bar while the bars stay visible.
     */
    @SuppressLint("InlinedApi")
    private static void setSystemUiFlagsPerApi(boolean show, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (show) {
                // Show the status bar.
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                // From API 19, IMMERSIVE is added so that the hidden bars reappear only when the
                // user swipes them back.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
                } else {
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);

                }
            }
        }
    }

    /**
     * Acts on the top activity and does nothing when there is none. Below API 16 the window
     * FLAG_FULLSCREEN is used, because the system UI flags used in setSystemUiFlagsPerApi need API
     * 16.
     */
    public static void showSystemBars(boolean show) {

        if (! toggleSystemBars) {
            return;
        }

        Activity activity = Application.topActivity();
        if (activity == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (show) {
                // Show the status bar.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                // Hide the status bar.
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            setSystemUiFlagsPerApi(show, activity);
        }


    }

}
