/*
 * Contract for push providers: one init call takes the provider's settings dictionary.
 */
package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.util.Dictionary;

/**
 * A push notification provider, created by name from the "Push Provider" config and started by
 * init with the rest of that dictionary.
 */
public interface KGPushProvider {
    Object init(Dictionary dict);
}
