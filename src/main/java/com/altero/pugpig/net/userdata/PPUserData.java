package com.altero.pugpig.net.userdata;

import com.altero.pugpig.util.Dictionary;

/**
 * Marks a push provider that can take user data; user details capture rules are only added to
 * analytics when the push provider is one.
 */
public interface PPUserData {

    /**
     * Sends the details captured from the reader (field key to text) to the provider.
     */
    void setUserData(Dictionary userData);
}
