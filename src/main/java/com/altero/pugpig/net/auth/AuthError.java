/*
 * Exception carrying a provider's error code and whether the user cancelled, which callers check
 * before showing the message.
 */
package com.altero.pugpig.net.auth;

/**
 * Failure of an authorisation provider, with the provider's error code (e.g. -1 unknown,
 * -2 network failure, -4 subscription expired, -7 sign in, -9 no internet connection).
 */
public class AuthError extends Exception {
    private final int code;
    private final boolean userCancelled;

    public AuthError(int code) {
        // The short form has no message or cause and never marks a cancellation.
        this(code, null, null, false);
    }

    public AuthError(int code, String message, Throwable cause, boolean userCancelled) {
        super(message, cause);
        this.code = code;
        this.userCancelled = userCancelled;
    }

    public int code() {
        return code;
    }

    public boolean userCancelled() {
        return userCancelled;
    }
}
