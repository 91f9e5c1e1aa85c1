/*
 * Wraps a billing response code with a message; isSuccess is true only for code 0, so cancellation
 * and verification failure both count as failures.
 */
package com.ixmetor.androidstudio.billing;

/**
 * Outcome of a billing operation: response 0 is success; -1003 means the purchase failed
 * verification and -1005 that the user cancelled; other values are the store's error codes.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == InAppBillingHelper.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Only for display; callers decide with getResponse or isSuccess.
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
