/*
 * Builds the General panel from top to bottom: the auto-archive choice, then two automatic
 * download switches. A network country field follows only when more than one endpoint is
 * configured, and a reset button only when reset is enabled. Each control starts from
 * AppDelegate's current value when the view is created, and writes each change straight back
 * through AppDelegate; nothing is saved when the panel closes. Reset passes through a confirmation
 * dialog first.
 */
package com.altero.pugpig.products.settings.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.StringUtils;

import java.util.Locale;

/**
 * The General panel: the reader's preferences kept by AppDelegate (how long unread editions stay,
 * automatic downloads on Wi-Fi and on mobile data, the network country used to choose the
 * catalogue when there are several) and, when "Enable Reset" is on, resetting the app.
 */
public class GeneralFragment extends BaseFragment {

    /**
     * Looked up on every call and cast, so the application's delegate must be an AppDelegate.
     */
    private AppDelegate appDelegate() {
        return (AppDelegate) Application.delegate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rows appear in the order they are added here.
        LinearLayout column = column();
        addAutoArchiveChoice(column);

        addText(column, StringUtils.getLocalizedString("pugpig_settings_automatic_downloads", "Automatic downloads"), "Settings.Header");
        addSwitch(column, StringUtils.getLocalizedString("pugpig_settings_wifi_downloads", "On Wi-Fi"),
                appDelegate().allowWifiAutomaticDownloads(), new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        appDelegate().setAllowWifiAutomaticDownloads(isChecked);
                    }
                });
        addSwitch(column, StringUtils.getLocalizedString("pugpig_settings_mobile_downloads", "On mobile data"),
                appDelegate().allowMobileAutomaticDownloads(), new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        appDelegate().setAllowMobileAutomaticDownloads(isChecked);
                    }
                });

        // The country only matters when the catalogue is chosen among several
        if (PPConfig.sharedConfig().endpoints().size() > 1) {
            addCountryField(column);
        }

        // Without enableReset the panel has no Reset header or button at all.
        if (PPConfig.sharedConfig().enableReset()) {
            addText(column, StringUtils.getLocalizedString("pugpig_settings_reset_header", "Reset"), "Settings.Header");
            addButton(column, StringUtils.getLocalizedString("pugpig_settings_reset", "Reset the app")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmReset();
                }
            });
        }
        return panel(column);
    }

    /** One choice per configured duration (in days) and "Never"; a change clears what is now too old. */
    private void addAutoArchiveChoice(LinearLayout column) {
        addText(column, StringUtils.getLocalizedString("pugpig_settings_autoarchive", "Remove editions not read for"), "Settings.Header");
        RadioGroup choices = new RadioGroup(getActivity());
        // The loop runs one step past the configured durations, and that extra step adds the Never
        // choice with 0 days; for example, durations {7, 30} give 7 days, 30 days and Never.
        int[] durations = PPConfig.sharedConfig().autoArchiveDurations();
        int current = appDelegate().autoArchiveDuration();
        for (int i = 0; i <= durations.length; i++) {
            int days = (i < durations.length) ? durations[i] : 0;
            RadioButton choice = new RadioButton(getActivity());
            // Each button needs its own id so that RadioGroup.check and the listener's
            // findViewById can find it.
            choice.setId(View.generateViewId());
            // The day count rides in the tag, and the listener reads it back as an Integer.
            choice.setTag(days);
            choice.setText((days > 0)
                    ? String.format(StringUtils.getLocalizedString("pugpig_settings_autoarchive_days", "%d days"), days)
                    : StringUtils.getLocalizedString("pugpig_settings_autoarchive_never", "Never"));
            PPTheme.currentTheme().styleTextViewWithName(choice, "Settings.SegmentedControl", PPTheme.dpToPixels(16), PPTheme.currentTheme().settingsBackgroundColor());
            choices.addView(choice);
            // The stored duration, with 0 meaning Never, is preselected; a stored value that
            // matches no choice leaves every button unchecked.
            if (days == current) {
                choices.check(choice.getId());
            }
        }
        // Set after the initial check, so preselecting the stored value causes no write and no
        // clean-up.
        choices.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int days = (Integer) group.findViewById(checkedId).getTag();
                // Picking the current value again does nothing; a new value is stored before
                // clearOldEditions is called.
                if (days != appDelegate().autoArchiveDuration()) {
                    appDelegate().setAutoArchiveDuration(days);
                    appDelegate().clearOldEditions();
                }
            }
        });
        column.addView(choices);
    }

    private void addSwitch(LinearLayout column, String title, boolean on, CompoundButton.OnCheckedChangeListener listener) {
        Switch theSwitch = new Switch(getActivity());
        theSwitch.setText(title);
        // Checked before the listener is attached, so the initial state is not written back.
        theSwitch.setChecked(on);
        PPTheme.currentTheme().styleSwitch(theSwitch, "Settings");
        theSwitch.setOnCheckedChangeListener(listener);
        column.addView(theSwitch);
    }

    /** Two-letter country code; empty goes back to the device's own country. */
    private void addCountryField(LinearLayout column) {
        addText(column, StringUtils.getLocalizedString("pugpig_settings_network_country", "Network country"), "Settings.Header");
        final EditText field = new EditText(getActivity());
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // A null code shows as an empty field.
        String code = appDelegate().activeForcedNetworkCountryCode();
        field.setText(code != null ? code : "");
        PPTheme.styleEditText(field, "Settings.TextField.", 0, PPTheme.dpToPixels(16), PPTheme.currentTheme().settingsBackgroundColor());
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // For example, " gb " becomes GB; blank input is stored as null. Only the keyboard
                // action saves, so leaving the field without it keeps the old value.
                String code = view.getText().toString().trim().toUpperCase(Locale.US);
                appDelegate().setActiveForcedNetworkCountryCode(code.isEmpty() ? null : code);
                // Returning false leaves the action unconsumed, so the keyboard's usual Done
                // handling still runs.
                return false;
            }
        });
        column.addView(field);
    }

    private void confirmReset() {
        // Cancel has no listener and only closes the dialog; only the positive button calls
        // AppDelegate.reset.
        new AlertDialog.Builder(getActivity())
                .setTitle(StringUtils.getLocalizedString("pugpig_settings_reset", "Reset the app"))
                .setMessage(StringUtils.getLocalizedString("pugpig_settings_reset_message",
                        "Every downloaded edition will be removed, you will be signed out and the app will start again."))
                .setNegativeButton(StringUtils.getLocalizedString("pugpig_button_cancel", "Cancel"), null)
                .setPositiveButton(StringUtils.getLocalizedString("pugpig_settings_reset_confirm", "Reset"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        appDelegate().reset();
                    }
                })
                .show();
    }
}
