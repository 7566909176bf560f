// Stand-in for the Urban Airship SDK (com.urbanairship.android:urbanairship-sdk) in this build:
// that SDK is not served here. It keeps the settings, tags and tag groups it is given and logs
// them. No channel registration with Airship and no push delivery run in this build, so there is no
// registration token, alias, channel id or received metadata to report (null).
package com.urbanairship.push;

import android.util.Log;

import com.urbanairship.push.notifications.DefaultNotificationFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PushManager {

    private static final String TAG = "UALib";

    private boolean userNotificationsEnabled;
    private DefaultNotificationFactory notificationFactory;
    private final Set<String> tags = new HashSet<String>();
    private final Map<String, Set<String>> tagGroups = new HashMap<String, Set<String>>();

    public void setUserNotificationsEnabled(boolean enabled) {
        // The flag is only stored and logged, while the real manager uses it to decide whether
        // pushes post notifications.
        userNotificationsEnabled = enabled;
        Log.i(TAG, "setUserNotificationsEnabled: " + enabled);
    }

    public void setNotificationFactory(DefaultNotificationFactory factory) {
        notificationFactory = factory;
    }

    public String getRegistrationToken() {
        return null;
    }

    public String getAlias() {
        return null;
    }

    public String getChannelId() {
        return null;
    }

    public synchronized Set<String> getTags() {
        return new HashSet<String>(tags);
    }

    public String getLastReceivedMetadata() {
        return null;
    }

    public TagGroupsEditor editTagGroups() {
        return new TagGroupsEditor(this);
    }

    public synchronized void setTags(Set<String> newTags) {
        tags.clear();
        tags.addAll(newTags);
        Log.i(TAG, "setTags: " + tags);
    }

    synchronized void setTagGroup(String group, Set<String> groupTags) {
        tagGroups.put(group, new HashSet<String>(groupTags));
        Log.i(TAG, "tag group " + group + ": " + groupTags);
    }
}
