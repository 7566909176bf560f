package com.altero.pugpig.net.userdata;

/**
 * Marks a push provider that can take user data; user details capture rules are only added to
 * analytics when the push provider is one.
 */
public interface PPUserData {
}
