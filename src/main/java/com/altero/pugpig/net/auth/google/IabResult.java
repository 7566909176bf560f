// Stand-in for the Google Play in-app billing (IAB v3) helper's result type in this build: there is
// no billing service here (see IabHelper); results only carry what the stand-in answers.
package com.altero.pugpig.net.auth.google;

/**
 * Outcome of a billing operation: the request code it answers, the billing response code
 * (0 = OK) and a message.
 */
public class IabResult {
    /**
     * The purchase flow's request code for its answers; IabHelper passes 0 for setup, query and
     * consume answers.
     */
    private final int requestCode;
    private final int response;
    private final String message;

    public IabResult(int requestCode, int response, String message) {
        this.requestCode = requestCode;
        this.response = response;
        this.message = message;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Only response 0 counts as success: for example BILLING_UNAVAILABLE (3) and
        // ITEM_NOT_OWNED (8) both make isFailure true.
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // For example, a failed purchase with request 7 prints as IabResult: <message> (request 7,
        // response 3).
        return "IabResult: " + message + " (request " + requestCode + ", response " + response + ")";
    }
}
