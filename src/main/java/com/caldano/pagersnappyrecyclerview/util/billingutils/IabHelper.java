// Stands in for Google Play In-app Billing (Google's IabHelper v3): Play is not reachable here, so every
// query answers "not purchased" and every purchase fails. Only a test's own call to setOwnedForTest(..) makes it answer paid.
package com.caldano.pagersnappyrecyclerview.util.billingutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.json.JSONException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Static, so one owned set is shared by every IabHelper and outlives dispose; it starts empty,
     * so inventory reports nothing owned until setOwnedForTest fills it.
     */
    private static final Set<String> ownedForTest = new HashSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Checked only when a posted callback runs, so callbacks already queued before dispose are
     * dropped as well.
     */
    private boolean disposed = false;

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnInventoryListener {
        void onQueryInventoryFinished(BillingResult result, BillingInventory inventory);
    }

    public interface OnPurchaseListener {
        void onIabPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Both arguments are ignored and no connection is opened, so there is no setup state to keep.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** For tests only: the stand-in then reports these products (none when called without arguments) as owned. */
    public static void setOwnedForTest(String... skus) {
        // Clearing first makes each call replace the earlier set instead of adding to it.
        ownedForTest.clear();
        Collections.addAll(ownedForTest, skus);
    }

    /**
     * The result is posted rather than delivered inline, so the listener runs on a later
     * main-looper turn, after startSetup has returned.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Never throws its declared exception. The inventory is built from ownedForTest when the
     * posted callback runs, not when this method is called.
     */
    public void queryInventoryAsync(final OnInventoryListener listener) throws IabAsyncInProgressException {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                        new BillingInventory(ownedForTest));
            }
        });
    }

    /**
     * The activity, SKU and request code are not used; the listener gets response 3 with a null
     * Purchase, so callers must handle a failure with no purchase object.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnPurchaseListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable."), null);
            }
        });
    }

    /** The display price of a product; the stand-in knows none. */
    public String getDetail(String packageName, String sku) throws RemoteException, JSONException {
        return null;
    }

    /**
     * Returning false tells the caller that the activity result was not consumed here, for every
     * request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void flagEndAsync() {
    }

    public void dispose() {
        disposed = true;
    }

    /**
     * Every listener call goes through here, so all of them are deferred to the main looper and
     * skipped once dispose has run.
     */
    private void post(final Runnable callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) callback.run();
            }
        });
    }
}
