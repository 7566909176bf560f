/*
 * Forwards analytics callbacks to the UAirship SDK. Each tracked action first runs the base-class
 * method and then records a UAirship custom event. Several actions also add a tag to an in-memory
 * set and push that whole set as the device's tags. setCustomUserProperties mirrors custom user
 * properties onto push tag groups and a named-user id. To do that it first blanks the tag groups
 * set from the previous property keys, which it remembers between calls.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.util.Dictionary;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.CustomEvent;
import com.urbanairship.push.TagGroupsEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class KGUASDKAnalytics extends KGAnalyticsContext {

    /**
     * Grows across calls for the life of this instance, and only trackLogout removes an entry.
     * Each setTags call below sends the whole set, not just the newly added tag.
     */
    private Set<String> mTags = new HashSet<>();
    private final UAirship mUAirship;
    private final String mLoggedIn;
    /**
     * Property keys applied by the previous setCustomUserProperties call, so the next call can
     * blank the tag groups they created.
     */
    private Set<String> knownUserInfo;

    public KGUASDKAnalytics() {
        // Captured once for the track methods, while setCustomUserProperties calls
        // UAirship.shared() again each time.
        mUAirship = UAirship.shared();
        mLoggedIn = "LoggedIn";
        knownUserInfo = new HashSet<>();
    }

    /**
     * Reduces a property value to one string. An ArrayList gives its first element, cast to
     * String, so a non-String element throws ClassCastException. A String is returned as is.
     * Anything else, including null or an empty list, gives "". Example: a list of "a, b" and "c"
     * yields "a, b".
     */
    private String getStringFromCustomProperty(Object value) {
        String result = "";
        if (value instanceof ArrayList) {
            ArrayList array = ((ArrayList) value);
            if (array.size() > 0) {
                result = (String) array.get(0);
            }
        } else if (value instanceof String) {
            result = (String) value;
        }
        return result;
    }

    @Override
    public void setCustomUserProperties(Dictionary properties) {

        // Null is treated as an empty dictionary, so passing null still clears the tag groups set
        // by the previous call.
        if (properties == null) {
            properties = new Dictionary();
        }

        // An identical map returns early and skips the named-user check below as well.
        if (properties.map().equals(customUserProperties().map())) {
            return; // Nothing to do here
        }

        // Must come first, because the loop below reads the new values back through
        // customUserProperties().
        super.setCustomUserProperties(properties);

        String pendingUserId = null;
        boolean shouldSetTags = false;
        // One editor gathers both the clearing and the re-setting, and nothing is sent until
        // apply().
        TagGroupsEditor tagGroupsEditor = UAirship.shared().getPushManager().editTagGroups();


        // clear out existing values
        for (String key : knownUserInfo) {
            String tagsPrefix = "http://schema.pugpig.com/custom_tags/";
            if (key.startsWith(tagsPrefix)) {
                // The group name is whatever follows the prefix: the prefix followed by "region"
                // gives group "region".
                String tagName = key.substring(tagsPrefix.length());
                tagGroupsEditor.setTag(tagName, "");
                shouldSetTags = true;
            }
        }

        // Recorded after the clearing loop, so the next call clears exactly the keys from this
        // call.
        knownUserInfo = new HashSet(properties.map().keySet());

        // set again
        for(String customTagKey : customUserProperties().allKeys()) {

            String tagsPrefix = "http://schema.pugpig.com/custom_tags/";
            if (customTagKey.startsWith(tagsPrefix)) {

                String tagName = customTagKey.substring(tagsPrefix.length());
                String tagValue = getStringFromCustomProperty(customUserProperties().objectForKey(customTagKey));
                if (tagValue == null) { tagValue = ""; }

                // Example: "sport, news" splits and trims to {"sport", "news"}, and an empty value
                // gives a set holding one "" tag.
                String[] tagValues = tagValue.split(",");
                for (int i = 0; i < tagValues.length; i++) {
                    tagValues[i] = tagValues[i].trim();
                }
                tagGroupsEditor.setTags(tagName, new HashSet(Arrays.asList(tagValues)));
                shouldSetTags = true;

            } else if (customTagKey.startsWith("http://schema.pugpig.com/custom_analytics/UserID")) {
                pendingUserId = getStringFromCustomProperty(customUserProperties().objectForKey(customTagKey));
            }
        }

        if (shouldSetTags)
        {
            tagGroupsEditor.apply();
        }

        // pendingUserId stays null when no UserID key is present, so an id set earlier is replaced
        // with null. Objects.equals compares nulls without throwing.
        if (!Objects.equals(UAirship.shared().getNamedUser().getId(), pendingUserId)) {
            UAirship.shared().getNamedUser().setId(pendingUserId);
            UAirship.shared().getNamedUser().forceUpdate();
        }


    }

    @Override
    public void trackDocumentOpen(Document document) {
        super.trackDocumentOpen(document);

        // The event name and the tag are the same string, e.g. uuid "abc" gives
        // "EditionOpened:abc".
        String eventName = "EditionOpened:" + document.uuid();
        CustomEvent.Builder builder = new CustomEvent.Builder(eventName);
        mTags.add(eventName);
        mUAirship.getAnalytics().addEvent(builder.build());
        mUAirship.getPushManager().setTags(mTags);
    }

    @Override
    public void trackDownloadEnd(Document document) {
        super.trackDownloadEnd(document);

        String eventName = "DownloadCompleted:" + document.uuid();
        CustomEvent.Builder builder = new CustomEvent.Builder(eventName);
        mTags.add(eventName);
        mUAirship.getAnalytics().addEvent(builder.build());
        mUAirship.getPushManager().setTags(mTags);
    }

    @Override
    public void trackDownloadFailed(Document document) {
        super.trackDownloadFailed(document);
        // Failures record an event only, with no tag.
        CustomEvent.Builder builder = new CustomEvent.Builder("DownloadFailed:" + document.uuid());
        mUAirship.getAnalytics().addEvent(builder.build());
    }

    @Override
    public void trackLogin() {
        super.trackLogin();
        CustomEvent.Builder builder = new CustomEvent.Builder("Login");
        // Adds the "LoggedIn" tag, which trackLogout removes. Each call pushes the full set.
        mTags.add(mLoggedIn);
        mUAirship.getAnalytics().addEvent(builder.build());
        mUAirship.getPushManager().setTags(mTags);
    }

    @Override
    public void trackLoginFailedWithError(AuthError error) {
        super.trackLoginFailedWithError(error);
        CustomEvent.Builder builder = new CustomEvent.Builder("LoginFailed");
        mUAirship.getAnalytics().addEvent(builder.build());
    }

    @Override
    public void trackLogout() {
        super.trackLogout();
        CustomEvent.Builder builder = new CustomEvent.Builder("Logout");
        mTags.remove(mLoggedIn);
        mUAirship.getAnalytics().addEvent(builder.build());
        mUAirship.getPushManager().setTags(mTags);
    }

    @Override
    public void trackSingleIssuePurchase(String productIdentifier, String currencyCode, double price, String transactionIdentifier, String storeProvider) {
        super.trackSingleIssuePurchase(productIdentifier,currencyCode,price,transactionIdentifier,storeProvider);
        // The price becomes the event value, and the tag below uses "SingleIssuePurchased:", which
        // differs from this event name.
        CustomEvent.Builder builder = new CustomEvent.Builder("SingleIssuePurchase:" + productIdentifier).setEventValue(price);
        mTags.add("SingleIssuePurchased:" + productIdentifier);
        mUAirship.getAnalytics().addEvent(builder.build());
        mUAirship.getPushManager().setTags(mTags);
    }

    @Override
    public void trackSubscriptionPurchase(String productIdentifier, String currencyCode, double price, String transactionIdentifier, String storeProvider) {
        super.trackSubscriptionPurchase(productIdentifier,currencyCode,price,transactionIdentifier,storeProvider);
        CustomEvent.Builder builder = new CustomEvent.Builder("SubscriptionPurchase:" + productIdentifier).setEventValue(price);
        mUAirship.getAnalytics().addEvent(builder.build());
        // A single tag with no product id, so every subscription purchase adds the same tag.
        mTags.add("SubscriptionPurchased");
        mUAirship.getPushManager().setTags(mTags);
    }
}
