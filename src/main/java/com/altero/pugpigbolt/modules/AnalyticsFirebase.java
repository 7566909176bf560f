/*
 * Sends events and screen views to Firebase Analytics and handles Firebase push messages. Events
 * and screens are first built as a string map, with values truncated to a length limit. Extra
 * dimensions are then added until the parameter cap is reached, and the map is converted to a
 * Bundle in which known duration keys become doubles. Three status dimensions are also mirrored
 * into user properties, but only when their value changes. Keys go through escapedKey, which maps
 * known prefixes to short ones and reduces everything else to letters, digits and underscores.
 */
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;
import com.altero.pugpigbolt.ui.BaseActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnalyticsFirebase extends AnalyticsProvider implements Push {

    private static final int MAX_EVENTNAME_LENGTH = 40;
    private static final int MAX_USERKEY_LENGTH = 24;
    private static final int MAX_PARAMKEY_LENGTH = 40;
    /**
     * These limits are static but set by the constructor, so every instance shares the values of
     * the last instance constructed. Before any construction they are 0.
     */
    private static int MAX_PARAM_COUNT;
    private static int MAX_VALUE_LENGTH;

    /**
     * Article screens can carry these dimensions to override the screen name and screen class that
     * are sent.
     */
    private static final String ScreenNameOverrideDimension = "http://schema.pugpig.com/custom_analytics/ga4_screen_name";
    private static final String ScreenClassOverrideDimension = "http://schema.pugpig.com/custom_analytics/ga4_screen_class";

    private final FirebaseAnalytics firebaseAnalytics;
    /**
     * For these events the label is truncated from the left, keeping its end.
     */
    private final Set<String> audioEvents= new HashSet<>(Arrays.asList(new String[]{
            "BoltAudioPlay",
            "BoltAudioStartedPlaying",
            "BoltAudioPause",
            "BoltAudioClear",
            "BoltAudioSkipBack",
            "BoltAudioSkipForward",
            "BoltAudioOfflineToggle",
            "BoltAudioTrackComplete",
            "BoltAudioSeekForward15",
            "BoltAudioSeekBack15",
            "BoltAudioAddToQueue"
    }));

    /**
     * Last value sent as a user property for each status dimension. addDimensions sets the
     * property only when the value differs from this one.
     */
    private String cachedHasSingleIssuePurchases;
    private String cachedNotificationStatus;
    private String cachedSubscriberStatus;

    public AnalyticsFirebase(BoltConfig.FirebaseConfig config, boolean isAggregate) {
        super(config, isAggregate);

        // With GA360 the limits are 100 parameters and 500 characters, otherwise 25 and 100.
        MAX_PARAM_COUNT = config.GA360 ? 100 : 25;
        MAX_VALUE_LENGTH = config.GA360 ? 500 : 100;

        firebaseAnalytics = FirebaseAnalytics.getInstance(App.getContext());
    }

    @Override
    public void sendEvent(String eventName, String category, String labelKey, Map<String, String> extraParams) {
        Map<String,String> params = new HashMap<>();

        // Convert default dimensions to firebase system
        if ((labelKey!=null) && !TextUtils.isEmpty(extraParams.get(labelKey))) {
            // For example, a 150-character label on an audio event with a limit of 100 keeps its
            // last 100 characters; on other events it keeps the first 100.
            String value = escapedValue(extraParams.get(labelKey), audioEvents.contains(eventName));
            params.put("KGLabel", value);
        }

        if (!TextUtils.isEmpty(category)) {
            params.put("category", escapedValue(category, false));
        }

        // Add additional dimensions, limit to max size
        addDimensions(params, extraParams);

        // The label and category are already in params, so they count toward MAX_PARAM_COUNT in
        // addDimensions.
        Bundle extras = buildEventBundle(params);

        // Trigger event
        firebaseAnalytics.logEvent(escapedKey(eventName, MAX_EVENTNAME_LENGTH), extras);
    }

    @Override
    public void setScreen(Activity target, String title, Map<String, String> extraParams) {
        Map<String,String> params = new HashMap<>();

        String screenName = null;
        String screenClass = null;
        // title must be non-null. Only the three article paths read the override dimensions, and a
        // missing override falls back to the title.
        if (title.startsWith("/Timeline/ArticleView/") || title.startsWith("/SavedTimeline/ArticleView/") || title.startsWith("/Deeplink/ArticleView/")) {
            screenName = extraParams.get(ScreenNameOverrideDimension);
            screenClass = extraParams.get(ScreenClassOverrideDimension);
        }

        screenName = (screenName != null) ? screenName : title;
        screenName = escapedValue(screenName, false);
        params.put("screen_name", screenName);
        // Without an override, the screen class is the already escaped screen name.
        screenClass = (screenClass != null) ? escapedValue(screenClass, false) : screenName;
        params.put("screen_class", screenClass);

        addDimensions(params, extraParams);

        Bundle extras = buildEventBundle(params);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, extras);
     }

     @Override
     public void setEnabled(boolean enabled) {
         firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
     }

    @Override
    public void onNewToken(String newToken) {
    }

    @Override
    public String getPushIdentifier() {

        // The push identifier and the push user identifier are the same FCM token.
        return AppFirebaseMessagingService.activeFCMToken;
    }

    @Override
    public String getPushUserIdentifier() {

        return AppFirebaseMessagingService.activeFCMToken;
    }

    @Override
    public void requestPermission(BaseActivity requestingActivity) {
        requestingActivity.askNotificationPermission();
    }

    @Override
    public String retrieveValueFromPayload(RemoteMessage messagePayload, String key){

        return messagePayload.getData().get(key);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        App.getLog().i("KGFirebaseMessagingService: From: %s", remoteMessage.getFrom());

        // Check if message contains a notification payload.
        String title = null;
        String body = null;

        // Values in the data payload replace the notification's title and body when present.
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }

        String URL = null;
        String pugPigCampaign = null;

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            App.getLog().i( "KGFirebaseMessagingService: Message data payload: %s", remoteMessage.getData());

            if (remoteMessage.getData().get("title") != null) {
                title = remoteMessage.getData().get("title");
            }

            if (remoteMessage.getData().get("body") != null) {
                body = remoteMessage.getData().get("body");
            }

            URL = remoteMessage.getData().get("deepLink");
            pugPigCampaign = remoteMessage.getData().get("PPCampaign");
        }

        // A notification is shown only when both a title and a body were found; the deep link and
        // campaign may be null.
        if (title != null && body != null) {
            // Build link to pass through
            Uri linkPath = null;
            if (URL != null) {
                linkPath = Uri.parse(URL);
            }

            sendNotification(title, body, linkPath, pugPigCampaign);
        }
    }

    private void sendNotification(String title, String messageBody, Uri linkPath, String pugPigCampaign) {
        App.getLog().i("Firebase custom notification: %s %s ; %s", title, messageBody, linkPath);

        AppUtils.showNotification(
            App.getContext(),
            101,
            title,
            messageBody,
            null,
            AppUtils.getNotificationPendingIntent(
                linkPath,
                pugPigCampaign
            )
        );
    }

    @Override
    public Uri getDeeplinkfromBundle(Bundle extraBundle) {

        Uri deepLink = null;
        if (extraBundle != null){
            String deeplinkString = extraBundle.getString("deepLink");
            if (deeplinkString != null) {
                deepLink = Uri.parse(deeplinkString);
            }
        }

        return deepLink;
    }

    /**
     * Null values are skipped. Keys for video and audio durations are parsed into doubles, with 0
     * passed as the fallback, and all other keys stay strings.
     */
    private  Bundle buildEventBundle(Map<String, String> values) {
        Bundle extras = new Bundle();

        for (String key : values.keySet()) {
            String attrName = key;
            String attrValue = values.get(key);

            if (attrValue == null) {
                continue;
            }

            switch (key) {

                // MARK: -  Numbers
                case "KGVideoTotalSeconds":
                case "KGVideoElapsedSeconds":
                case "KGAudioTotalSeconds":
                case "KGAudioElapsedSeconds":
                    extras.putDouble(attrName, StringUtils.doubleFromString(attrValue, 0));
                    break;

                // MARK: -  Text
                default:
                    extras.putString(attrName, attrValue);
                    break;
            }
        }

        return extras;
    }

    /**
     * The cap is checked before each entry, so once the map holds MAX_PARAM_COUNT entries the
     * remaining dimensions are dropped. Entries whose escaped key is empty or whose value is null
     * are skipped. The three status dimensions are still added as parameters after updating user
     * properties.
     */
    private void addDimensions(Map<String,String> sendDimensions, Map<String,String> extraDimensions) {
        for (Map.Entry<String,String> entry : extraDimensions.entrySet()) {
            if (sendDimensions.size() >= MAX_PARAM_COUNT) break;

            String origKey = entry.getKey();
            String key = Analytics.Dimension.stringDimensionFor(origKey);
            key = escapedKey(key, MAX_PARAMKEY_LENGTH);

            String value = entry.getValue();
            if (key.isEmpty() || value == null) continue;

            switch (origKey) {
                case "pugpigNotificationsAllowedStatus":
                    if (!value.equals(cachedNotificationStatus)) {
                        cachedNotificationStatus = value;
                        // The user property key uses the shorter 24-character limit, and the
                        // property gets the value before value truncation.
                        firebaseAnalytics.setUserProperty(escapedKey(Analytics.Dimension.stringDimensionFor(origKey), MAX_USERKEY_LENGTH), entry.getValue());
                    }
                    break;
                case "pugpigHasSingleIssuePurchases":
                    if (!value.equals(cachedHasSingleIssuePurchases)) {
                        cachedHasSingleIssuePurchases = value;
                        firebaseAnalytics.setUserProperty(escapedKey(Analytics.Dimension.stringDimensionFor(origKey), MAX_USERKEY_LENGTH), entry.getValue());
                    }
                    break;
                case "pugpigSubscriberStatus":
                    if (!value.equals(cachedSubscriberStatus)) {
                        cachedSubscriberStatus = value;
                        firebaseAnalytics.setUserProperty(escapedKey(Analytics.Dimension.stringDimensionFor(origKey), MAX_USERKEY_LENGTH), entry.getValue());
                    }
                    break;
                }

            value = escapedValue(value, false);

            sendDimensions.put(key, value);
        }

    }


    private static String escapedKey(String keyName, int maxLength) {

        String key = keyName;

        // Reserved namespaces which can't be used
        if (key.startsWith("google_") || key.startsWith("ga_") || key.startsWith("firebase")) {
            return key;
        }
        else if (key.startsWith("http://schema.pugpig.com/custom_analytics/")) {
            key = "KGU_" + key.substring("http://schema.pugpig.com/custom_analytics/".length());
        }
        else if (key.startsWith("http://schema.pugpig.com/custom_tags/")) {
            key = "KGT_" + key.substring("http://schema.pugpig.com/custom_tags/".length());
        }
        else if (key.startsWith("pugpig")) {
            key = "KG" + key.substring("pugpig".length());
        }

        // Must only contain alphanumerics or underscores, without leading underscores
        StringBuilder sanitised = new StringBuilder(key.length());
        for (int i=0; i<key.length(); i++) {
            char ch = key.charAt(i);
            // Any non-letter, non-digit character, an underscore included, becomes '_'.
            // Underscores are dropped while nothing has been appended yet, so "-abc" becomes
            // "abc".
            if (!Character.isLetterOrDigit(ch)) ch = '_';
            if ((ch != '_')||(sanitised.length() > 0)) sanitised.append(ch);
        }

        return StringUtils.prefix(sanitised.toString(), maxLength);
    }

    /**
     * By default the value keeps its first MAX_VALUE_LENGTH characters; truncateLeft keeps the
     * last ones instead.
     */
    private static String escapedValue(String s, boolean truncateLeft) {

        if (truncateLeft) {
            return StringUtils.suffix(s, MAX_VALUE_LENGTH);
        }

        return StringUtils.prefix(s, MAX_VALUE_LENGTH);
    }

    @Override
    public void setUserInfo(Map<String, String> auth, Map<String,List<String>> userIds) {
        // The user id entry sets the Firebase user id. Every other entry becomes a user property
        // with a key escaped to 24 characters and its value untruncated.
        for (Map.Entry<String, String> entry : auth.entrySet()) {
            if (entry.getKey().equals("http://schema.pugpig.com/user/id")) {
                firebaseAnalytics.setUserId(entry.getValue());
            }
            else {
                String key = Analytics.UserDimension.shortDimensionFor(entry.getKey());
                key = escapedKey(key, MAX_USERKEY_LENGTH);
                firebaseAnalytics.setUserProperty(key, entry.getValue());
            }
        }
    }
}
