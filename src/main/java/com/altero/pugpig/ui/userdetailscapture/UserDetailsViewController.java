/*
 * Builds the whole form in code in viewDidLoad: header and copy text, one single-line field per
 * configured entry, submit and skip buttons, and help text, all inside a scroll view. The config
 * entries and their fields are kept in two lists at matching indexes. submit walks those lists to
 * check required fields and collect values by each entry's Key. Skip and a successful submit
 * record analytics and finish the screen, while a failed send keeps it open and shows a toast.
 */
package com.altero.pugpig.ui.userdetailscapture;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

/**
 * The screen asking the reader for their details, opened when the capture rules are met.
 * The form has one field per entry of the config's "Capture User Details" "Fields" ("Key",
 * "Title", "Required"); submitted details go to the push provider.
 */
public class UserDetailsViewController extends AppCompatViewController {

    /**
     * Parallel to fieldViews, so index i of each describes the same field; both are filled only in
     * viewDidLoad.
     */
    private final ArrayList<Dictionary> fields = new ArrayList<Dictionary>();
    private final ArrayList<EditText> fieldViews = new ArrayList<EditText>();

    @Override
    public void viewDidLoad() {
        PPTheme theme = PPTheme.currentTheme();
        int backgroundColor = theme.colorForKey("UserDetails.BackgroundColor");
        // 16 dp in pixels, used for the form's side and bottom padding and around the header and
        // copy.
        int padding = (int) PPTheme.dpToPixels(16);

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // No top padding, so the header sits at the top edge of the form.
        form.setPadding(padding, 0, padding, padding);

        TextView header = new TextView(this);
        header.setText(R.string.pugpig_userdetails_header);
        theme.styleTextViewWithName(header, "UserDetails.Header");
        header.setBackgroundColor(theme.colorForKey("UserDetails.Header.BackgroundColor"));
        header.setPadding(padding, padding, padding, padding);
        form.addView(header);

        TextView copy = new TextView(this);
        copy.setText(R.string.pugpig_userdetails_copy);
        theme.styleTextViewWithName(copy, "UserDetails.Copy");
        copy.setPadding(0, padding, 0, padding);
        form.addView(copy);

        // Each entry is cast to Dictionary; with no Fields list the form has only its text and
        // buttons.
        ArrayList configFields = (ArrayList) PPConfig.sharedConfig().userDetails().objectForKey("Fields");
        if (configFields != null) {
            for (Object field : configFields) {
                Dictionary fieldDict = (Dictionary) field;
                EditText editText = new EditText(this);
                editText.setHint((String) fieldDict.objectForKey("Title"));
                editText.setSingleLine(true);
                // Given the screen's background colour, which is PPColorNotSpecified when the
                // theme sets none.
                PPTheme.styleEditText(editText, "UserDetails.Fields.", Typeface.NORMAL, editText.getTextSize(), backgroundColor);
                form.addView(editText);
                fields.add(fieldDict);
                fieldViews.add(editText);
            }
        }

        Button submit = new Button(this);
        submit.setText(R.string.pugpig_userdetails_submit);
        theme.styleButtonWithName(submit, "UserDetails.SubmitButton", PPColorUtils.PPColorNotSpecified);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        form.addView(submit);

        Button skip = new Button(this);
        skip.setText(R.string.pugpig_userdetails_skip);
        theme.styleButtonWithName(skip, "UserDetails.SkipButton", PPColorUtils.PPColorNotSpecified);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping only closes the screen; the capture flag was set before the screen was
                // requested, so the rules do not request it again.
                KGAnalyticsManager.sharedInstance().trackUserDataCaptureSkipped();
                finish();
            }
        });
        form.addView(skip);

        TextView helpTitle = new TextView(this);
        helpTitle.setText(R.string.pugpig_userdetails_helptitle);
        theme.styleTextViewWithName(helpTitle, "UserDetails.HelpTitle");
        helpTitle.setPadding(0, padding, 0, 0);
        form.addView(helpTitle);

        TextView help = new TextView(this);
        help.setText(R.string.pugpig_userdetails_help);
        theme.styleTextViewWithName(help, "UserDetails.Help");
        form.addView(help);

        ScrollView view = new ScrollView(this);
        // Falls back to white when the theme gives no background colour.
        view.setBackgroundColor(backgroundColor != PPColorUtils.PPColorNotSpecified ? backgroundColor : Color.WHITE);
        view.addView(form);
        setContentView(view);
    }

    // A required field left empty is marked and nothing is sent; otherwise the details go to the
    // push provider and the screen closes.
    private void submit() {
        Dictionary userData = new Dictionary();
        boolean complete = true;
        for (int i = 0; i < fields.size(); i++) {
            EditText editText = fieldViews.get(i);
            // Values are trimmed, so a field holding only spaces counts as empty.
            String value = editText.getText().toString().trim();
            // Every field is checked before returning, so all empty required fields are marked at
            // once, not just the first.
            if (value.length() == 0 && fields.get(i).boolForKey("Required")) {
                editText.setHintTextColor(PPTheme.currentTheme().colorForKey("UserDetails.Fields.TextErrorColor"));
                editText.setError(PPStringUtils.get(R.string.pugpig_userdetails_required));
                complete = false;
            } else {
                // Empty optional fields are still sent, as empty strings under their Key.
                userData.setObject(value, (String) fields.get(i).objectForKey("Key"));
            }
        }
        // Nothing is sent while any required field is empty, and the screen stays open.
        if (!complete) {
            return;
        }

        try {
            ((PPUserData) ((AppDelegate) Application.delegate()).pushProvider).setUserData(userData);
            KGAnalyticsManager.sharedInstance().trackUserDataCapture();
            finish();
        } catch (Exception e) {
            PPLog.Log("UserDetailsViewController: sending the details failed: %s", e);
            KGAnalyticsManager.sharedInstance().trackUserDataCaptureFailedWithError(e);
            Toast.makeText(this, R.string.pugpig_userdetails_failed, Toast.LENGTH_LONG).show();
        }
    }
}
