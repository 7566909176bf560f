/*
 * Serves as both the push provider and the user-data sink for Airship. init starts the SDK through
 * Autopilot, and setUserData writes each key-value pair as a tag group.
 */
package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.util.Dictionary;
import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;
import com.urbanairship.push.TagGroupsEditor;

public class KGUASDKPushNotificationProvider implements KGPushProvider, PPUserData {
    @Override
    public Object init(Dictionary dict) {

        Autopilot.automaticTakeOff(Application.context());

        return this;
    }

    /**
     * Each captured detail becomes the one tag of the tag group named by its key.
     */
    @Override
    public void setUserData(Dictionary userData) {
        TagGroupsEditor editor = UAirship.shared().getPushManager().editTagGroups();
        for (String key : userData.allKeys()) {
            editor.setTag(key, (String) userData.objectForKey(key));
        }
        // Tag changes are collected in the editor and are only sent when apply is called.
        editor.apply();
    }
}
