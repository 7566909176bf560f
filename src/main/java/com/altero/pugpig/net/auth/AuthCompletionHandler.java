/*
 * Callback through which an Authorisation provider answers requestCredentialsForProductIdentifier,
 * echoing the product id asked for.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

/**
 * Answer to a credentials request: user and password and/or headers on success, else an error.
 */
public interface AuthCompletionHandler {
    void run(String productId, String user, String password, Dictionary headers, AuthError error);
}
