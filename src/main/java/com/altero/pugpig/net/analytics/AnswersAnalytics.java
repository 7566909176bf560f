/*
 * Translates the app's named analytics events and screen views into Crashlytics Answers calls.
 * trackEvent switches on the event name, builds the matching Answers event from the values map and
 * logs it through the shared Answers instance. trackScreen reports only edition page views, as
 * content views. Search queries, edition ids and content-view fields are shortened by
 * croppedString first, and event names the switch does not list are dropped.
 */
package com.altero.pugpig.net.analytics;

import android.text.TextUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.SearchEvent;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;

public class AnswersAnalytics extends SimpleAnalytics
{
    /**
     * Caps a string at its first 100 characters, so a 150-character value is logged as characters
     * 0 to 99; null passes through as null.
     */
    private String croppedString(String s) {
        if (s == null) {
            return null;
        }
        return s.length() > 100 ? s.substring(0, 100) : s;
    }
    
    @Override
    public void trackEvent(String name, HashMap<String, Object> values) {



        // Switching on a String throws NullPointerException when name is null. The login cases
        // never read values, but every other case does, so values must be non-null there.
        switch (name) {
            case "Login":
                Answers.getInstance().logLogin(new LoginEvent()
                        .putMethod("Service")
                        .putSuccess(true));
                break;
            case "LoginFailed":
                Answers.getInstance().logLogin(new LoginEvent()
                        .putMethod("Service")
                        .putSuccess(false));
                break;
            case "SubscriptionPurchase":
            case "SingleIssuePurchase":
                // Both purchase kinds share this branch and use the label as both item id and item
                // name. Without a label, no purchase event is logged at all.
                String item_name = (String)values.get("KGAnalyticsContextLabel");

                if (TextUtils.isEmpty(item_name) == false) {
                    PurchaseEvent pe = new PurchaseEvent();
                    pe.putSuccess(true);
                    pe.putItemType(name.equals("SubscriptionPurchase") ? "Subscription" : "Issue");
                    pe.putItemId(item_name);
                    pe.putItemName(item_name);

                    // Price and currency are optional. A missing key skips that field. A value
                    // that is not a boxed Double, or a code that Currency.getInstance rejects, is
                    // caught, so the purchase is still logged without that field.
                    if (values.containsKey("KGAnalyticsContextPrice") == true) {
                        try {
                            double price = (Double)values.get("KGAnalyticsContextPrice");
                            pe.putItemPrice(new BigDecimal(price));
                        }
                        catch (Exception e) {
                            // swallow exception
                        }
                    }

                    if (values.containsKey("KGAnalyticsContextCurrency") == true) {
                        try {
                            Currency currency = Currency.getInstance((String) values.get("KGAnalyticsContextCurrency"));
                            pe.putCurrency(currency);
                        }
                        catch (Exception e) {
                            // swallow exception
                        }
                    }

                    Answers.getInstance().logPurchase(pe);
                }
                break;
            case "SearchPerformed":
                Answers.getInstance().logSearch(new SearchEvent()
                    .putQuery(croppedString((String)values.get("KGAnalyticsContextLabel"))));
                break;
            // The three download events differ only in their event name, and each records the
            // edition uuid under the Edition attribute.
            case "DownloadStarted":
                Answers.getInstance().logCustom(new CustomEvent("DownloadStarted")
                    .putCustomAttribute("Edition", croppedString((String)values.get("KGAnalyticsContextEditionUuid"))));
                break;
            case "DownloadCompleted":
                Answers.getInstance().logCustom(new CustomEvent("DownloadCompleted")
                    .putCustomAttribute("Edition", croppedString((String)values.get("KGAnalyticsContextEditionUuid"))));
                break;
            case "DownloadFailed":
                Answers.getInstance().logCustom(new CustomEvent("DownloadFailed")
                    .putCustomAttribute("Edition", croppedString((String)values.get("KGAnalyticsContextEditionUuid"))));
                break;
            default:
                break;
        }
    }

    @Override
    public void trackScreen(String title, HashMap<String, Object> context) {
        // Only titles with the prefix that screenNameForPage builds are reported; every other
        // screen is ignored. The page name and section keys read here are the key names that
        // contextForPage writes.
        if (title.startsWith("/Edition/PageView")) {
            ContentViewEvent cve = new ContentViewEvent().
                putContentId(croppedString(title));
            String newContentName = (String)context.get("KGAnalyticsContextPageName");
            if (TextUtils.isEmpty(newContentName) == false) {
                cve.putContentName(croppedString(newContentName));
            }
            String newContentType = (String)context.get("KGAnalyticsContextSection");
            if (TextUtils.isEmpty(newContentType) == false) {
                cve.putContentType(croppedString(newContentType));
            }
            Answers.getInstance().logContentView(cve);
        }
    }
}
