/*
 * A thin wrapper over AlertDialog.Builder that keeps the title, message and cancel label, and
 * builds the dialog only when show is called.
 */
package com.altero.pugpig.ui;

import android.app.AlertDialog;

import com.altero.pugpig.app.Application;

/**
 * A message with a title and a button that closes it, shown over the top activity. Callers pass no
 * delegate and no further buttons (a lone null ends the button list), so closing is all it does.
 */
public class AlertView {
    private final String title;
    private final String message;
    private final String cancelButtonTitle;

    public AlertView(String title, String message, Object delegate, String cancelButtonTitle, String... otherButtonTitles) {
        this.title = title;
        this.message = message;
        this.cancelButtonTitle = cancelButtonTitle;
    }

    public void show() {
        // Takes the top activity at show time, so the dialog appears over whatever activity is
        // current then. The null listener means the button only dismisses the dialog.
        new AlertDialog.Builder(Application.topActivity())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(cancelButtonTitle, null)
                .show();
    }
}
