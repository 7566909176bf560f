/*
 * Shows the store subscription panel and keeps it current. populate rebuilds the column from the
 * purchases manager, and each KGAuthChangeNotification while the view exists calls it again.
 * Subscribers see a confirmation, non-subscribers who can buy see a subscribe button, and everyone
 * gets a restore button.
 */
package com.altero.pugpig.products.settings.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;

/**
 * The app store row (account_inapp_purchases): whether the store's subscription is owned,
 * subscribe through the store, and restore what the store account already bought.
 */
public class InAppPurchasesFragment extends BaseFragment {

    /**
     * Kept so populate can clear and refill the column that onCreateView wrapped.
     */
    private LinearLayout column;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        column = column();
        populate();
        // The observer method is named by string; it is removed in onDestroyView, so a destroyed
        // view is not refilled.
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
        column.removeAllViews();
        final PPPurchasesManager purchasesManager = PPPurchasesManager.sharedManager();
        // When neither branch applies, as for a non-subscriber who cannot buy, only the restore
        // button shows.
        if (purchasesManager.isAppStoreSubscriber()) {
            addText(column, StringUtils.getLocalizedString("pugpig_account_appstore_subscribed", "You are subscribed through the store."), "Settings.Title");
        } else if (purchasesManager.canBuySubscription()) {
            addText(column, StringUtils.getLocalizedString("pugpig_account_appstore_message", "Subscribe to read every edition."), "Settings.Title");
            addButton(column, StringUtils.getLocalizedString("pugpig_account_appstore_subscribe", "Subscribe")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The purchase is only started here; the rows change only when populate runs
                    // again.
                    purchasesManager.buySubscription();
                }
            });
        }
        addButton(column, StringUtils.getLocalizedString("pugpig_account_appstore_restore", "Restore purchases")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchasesManager.restorePurchases();
            }
        });
    }
}
