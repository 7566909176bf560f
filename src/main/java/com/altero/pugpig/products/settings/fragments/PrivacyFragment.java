/*
 * Builds the Privacy panel: a fixed statement about usage statistics and, only when the config
 * enables opt-out, a switch tied to the analytics manager's enabled flag. The switch starts from
 * the current flag and writes each toggle straight back.
 */
package com.altero.pugpig.products.settings.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.StringUtils;

/**
 * The Privacy panel (listed when analytics are configured): what the app reports, and the
 * opt-out switch when "Enable Analytics Optout" allows it.
 */
public class PrivacyFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = column();
        addText(column, StringUtils.getLocalizedString("pugpig_settings_privacy_message",
                "This app reports anonymous usage statistics to help improve it."), "Settings");
        // Without opt-out the panel is text only, and reporting cannot be changed here.
        if (PPConfig.sharedConfig().enableAnalyticsOptOut()) {
            Switch optIn = new Switch(getActivity());
            optIn.setText(StringUtils.getLocalizedString("pugpig_settings_privacy_share", "Share usage statistics"));
            // Checked before the listener is attached, so the initial state is not written back.
            optIn.setChecked(KGAnalyticsManager.sharedInstance().isEnabled());
            PPTheme.currentTheme().styleSwitch(optIn, "Settings");
            optIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    KGAnalyticsManager.sharedInstance().setEnabled(isChecked);
                }
            });
            column.addView(optIn);
        }
        return panel(column);
    }
}
