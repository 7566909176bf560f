/*
 * Carries a sender and an optional user-info Dictionary to observers. The notification's name is
 * not stored in it.
 */
package com.altero.pugpig.util;

public class Notification {

    private final Object object;
    private final Dictionary userInfo;

    public Notification(Object object, Dictionary userInfo) {
        this.object = object;
        this.userInfo = userInfo;
    }

    public Object object() {
        return object;
    }

    public Dictionary userInfo() {
        return userInfo;
    }
}
