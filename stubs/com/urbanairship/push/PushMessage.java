// Stand-in for the Urban Airship SDK (com.urbanairship.android:urbanairship-sdk) in this build:
// that SDK is not served here. A push message reads its alert and actions from the push bundle
// (actions as a JSON object of action name to value under "com.urbanairship.actions").
package com.urbanairship.push;

import android.os.Bundle;
import android.util.Log;

import com.urbanairship.actions.ActionValue;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PushMessage {

    private static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
    private static final String EXTRA_ACTIONS = "com.urbanairship.actions";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle;
    }

    public Map<String, ActionValue> getActions() {
        Map<String, ActionValue> actions = new HashMap<String, ActionValue>();
        String json = pushBundle.getString(EXTRA_ACTIONS);
        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                Iterator<String> names = object.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    actions.put(name, new ActionValue(object.get(name)));
                }
            } catch (JSONException e) {
                Log.e("UALib", "PushMessage: unable to parse actions " + json, e);
            }
        }
        return actions;
    }

    public String getAlert() {
        return pushBundle.getString(EXTRA_ALERT);
    }
}
