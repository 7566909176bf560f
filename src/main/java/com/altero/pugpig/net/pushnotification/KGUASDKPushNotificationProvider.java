package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.urbanairship.Autopilot;

public class KGUASDKPushNotificationProvider implements KGPushProvider {
    @Override
    public Object init(Dictionary dict) {

        // Starts Airship through the autopilot registered for the app; the dictionary is not used.
        Autopilot.automaticTakeOff(Application.context());

        return this;
    }
}
