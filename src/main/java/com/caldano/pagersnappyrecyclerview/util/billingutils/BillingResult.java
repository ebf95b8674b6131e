/*
 * Success means exactly IabHelper.BILLING_RESPONSE_RESULT_OK; any other code, e.g. 3 from a
 * purchase flow, makes isFailure true. log writes toString, e.g. "BillingResult: Billing
 * unavailable. (response 3)", at debug level.
 */
package com.caldano.pagersnappyrecyclerview.util.billingutils;

import android.util.Log;

/** Outcome of a billing operation: a response code (0 = OK) and a message. */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }

    public void log() {
        Log.d("InAppBilling", toString());
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
