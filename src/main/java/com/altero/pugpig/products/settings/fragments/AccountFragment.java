/*
 * Shows one account panel for the authorisation at this panel's menu index in the purchases
 * manager's list. populate rebuilds the whole column from that authorisation's state. When signed
 * in, it shows the user, the subscription status and a sign-out button. Otherwise it shows user
 * name and password fields, a sign-in button and a hidden message line. Every
 * KGAuthChangeNotification while the view exists calls populate again.
 */
package com.altero.pugpig.products.settings.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;

/**
 * An existing subscriber's account (account_existing_subscribers:N, the N-th publisher account
 * provider): sign in with user name and password, or, once signed in, who is signed in, the
 * subscription's state and sign out.
 */
public class AccountFragment extends BaseFragment {

    /**
     * Kept so populate can empty and refill the same column that onCreateView wrapped in the
     * scroll panel.
     */
    private LinearLayout column;

    PPPugpigAuthorisation authorisation() {
        // menuIndex is the N that FragmentHelper parsed from account_existing_subscribers:N, so N
        // picks the entry in pugpigAuths.
        return PPPurchasesManager.sharedManager().pugpigAuths.get(menuIndex());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        column = column();
        populate();
        // Registered after the first populate; the handler is named by string, so
        // authChangeNotification must keep its name.
        NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);
        return panel(column);
    }

    @Override
    public void onDestroyView() {
        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
        super.onDestroyView();
    }

    private void authChangeNotification() {
        populate();
    }

    private void populate() {
        // Starting from an empty column keeps repeated calls from stacking rows.
        column.removeAllViews();
        final PPPugpigAuthorisation auth = authorisation();
        if (auth.hasLoggedIn()) {
            addText(column, String.format(StringUtils.getLocalizedString("pugpig_account_signed_in_as", "Signed in as %s"), auth.userName()), "Settings.Title");
            addText(column, auth.isSubscriber()
                    ? StringUtils.getLocalizedString("pugpig_account_subscription_active", "Your subscription is active.")
                    : StringUtils.getLocalizedString("pugpig_account_subscription_inactive", "You have no active subscription."), "Settings");
            // The click only asks the authorisation to sign out; the panel itself is redrawn only
            // by populate, which the auth change notification calls.
            addButton(column, StringUtils.getLocalizedString("pugpig_account_sign_out", "Sign out")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    auth.signOut();
                }
            });
            return;
        }

        addText(column, StringUtils.getLocalizedString("pugpig_account_sign_in_message", "Sign in with your subscriber account."), "Settings.Title");
        final EditText user = addField(StringUtils.getLocalizedString("pugpig_account_username", "User name"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText password = addField(StringUtils.getLocalizedString("pugpig_account_password", "Password"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final Button signIn = addButton(column, StringUtils.getLocalizedString("pugpig_account_sign_in", "Sign in"));
        // Created with null text, so addText hides it until an error is shown.
        final TextView message = addText(column, null, "Settings");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while the request runs so repeated taps do not start parallel sign-ins;
                // only an error turns it back on.
                signIn.setEnabled(false);
                message.setVisibility(View.GONE);
                auth.signIn(user.getText().toString(), password.getText().toString(), new PPPugpigAuthorisation.RunnableWithError() {
                    @Override
                    public void run(AuthError error) {
                        // On error the panel stays as it is, with the typed fields and the message
                        // beneath; on success in a host that is not a DetailViewController,
                        // nothing here changes the screen.
                        if (error != null) {
                            signIn.setEnabled(true);
                            message.setText(error.getMessage());
                            message.setVisibility(View.VISIBLE);
                        } else if (getActivity() instanceof DetailViewController) {
                            // Signed in: the detail screen and the account menu behind it close
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Fields go straight into the shared column in call order, so they sit between the intro text
     * and the sign-in button.
     */
    private EditText addField(String hint, int inputType) {
        EditText field = new EditText(getActivity());
        field.setSingleLine(true);
        field.setHint(hint);
        field.setInputType(inputType);
        PPTheme.styleEditText(field, "Settings.TextField.", 0, PPTheme.dpToPixels(16), PPTheme.currentTheme().settingsBackgroundColor());
        column.addView(field);
        return field;
    }
}
