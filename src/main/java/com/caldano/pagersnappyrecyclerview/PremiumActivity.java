/*
 * A screen for buying the one-time "premium" unlock through in-app billing. onCreate binds the buy
 * button and price label, then sets up IabHelper. When setup finishes, an inventory query runs: if
 * the user already owns premium it marks them premium and closes with RESULT_OK, otherwise it
 * shows the price. A click launches the purchase flow, whose result returns through
 * onActivityResult to the helper and then to the purchase listener. A hidden switch can also flip
 * the stored premium flag directly.
 */
package com.caldano.pagersnappyrecyclerview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.caldano.pagersnappyrecyclerview.util.billingutils.BillingInventory;
import com.caldano.pagersnappyrecyclerview.util.billingutils.BillingResult;
import com.caldano.pagersnappyrecyclerview.util.billingutils.IabHelper;
import com.caldano.pagersnappyrecyclerview.util.billingutils.Purchase;
import com.belvonex.controlcenter.util.AppPreferences;
import com.nspace.launcher.os12.R;
import com.rm.rmswitch.RMSwitch;

import org.json.JSONException;

public class PremiumActivity extends AppCompatActivity implements View.OnClickListener {

    private IabHelper billingHelper;
    String logTag = "InAppBilling";
    private Purchase purchase;
    /**
     * Mirrors whether the inventory holds the "premium" purchase. It starts false, so the first
     * query that finds the purchase counts as a change.
     */
    private boolean premiumUnlocked = false;
    private TextView priceText;
    View buyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        buyButton = findViewById(R.id.buy_premium);
        buyButton.setOnClickListener(this);
        priceText = (TextView) findViewById(R.id.price_text);


        // The switch container is hidden, so the switch below cannot be reached on screen.
        findViewById(R.id.layPremiumActivityDebugPremiumSwitchContainer).setVisibility(View.GONE);
        RMSwitch premiumSwitch = (RMSwitch) findViewById(R.id.premium_enable);
        premiumSwitch.setChecked(AppPreferences.isPremiumUser(this));
        // Disabling state saving stops restoration from overwriting the value just read from
        // AppPreferences.
        premiumSwitch.setSaveEnabled(false);
        premiumSwitch.addSwitchObserver(new RMSwitch.RMSwitchObserver() {
            @Override
            public void onCheckStateChange(RMSwitch rmSwitch, boolean b) {
                // Writes the flag for either state and sets the result the calling activity will
                // receive.
                AppPreferences.setPremiumUser(PremiumActivity.this, b);
                if(b){
                    PremiumActivity.this.setResult(Activity.RESULT_OK);
                    AppPreferences.setPremiumUser(PremiumActivity.this, true);
                }else{
                    PremiumActivity.this.setResult(Activity.RESULT_CANCELED);
                }
            }
        });

        setupBilling();
    }

    /**
     * Returns null when the helper is gone or the lookup throws; callers treat null as no price to
     * show.
     */
    private String getPrice(String sku){
        String price = null;
        try {
            if(billingHelper != null) {
                price = billingHelper.getDetail(getApplicationContext().getPackageName(), sku);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return price;
    }

    /**
     * Stores the flag, reports RESULT_OK and closes, so the screen never stays open for a premium
     * user.
     */
    private void makeUserPremium(){
        Log.e(logTag, "makeUserPremium");
        AppPreferences.setPremiumUser(this, true);
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Errors from dispose are swallowed so teardown continues. The field is then cleared so
        // that late billing callbacks find null.
        if(billingHelper != null)
            try {
                billingHelper.dispose();
            }catch (Exception e){}
        billingHelper = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result to the billing helper so it can finish the purchase flow started
        // with request code 10001.
        if (billingHelper.handleActivityResult(
                requestCode, resultCode, data)) {
            return;
        }
    }

    private void setupBilling() {
        // The inventory is queried only from the setup callback, whatever the setup result was, so
        // setup always comes before the query.
        billingHelper = new IabHelper(this, getString(R.string.inapp));
        billingHelper.startSetup(
                new IabHelper.OnSetupFinishedListener() {
                    public void onSetupFinished(BillingResult result) {
                        result.log();
                        queryInventory();
                    }
                });
    }

    private void queryInventory() {
        IabHelper.OnInventoryListener gotInventoryListener = new IabHelper.OnInventoryListener() {
            public void onQueryInventoryFinished(BillingResult result,
                                                 BillingInventory inventory) {
                if (!result.isFailure()) {
                    // changed is computed before premiumUnlocked is overwritten, so it is true
                    // only when this query flips the cached value.
                    boolean changed = (premiumUnlocked != inventory.hasPurchase("premium"));
                    premiumUnlocked = inventory.hasPurchase("premium");

                    // A successful query overwrites the stored flag either way, so a user without
                    // the purchase is set back to non-premium.
                    AppPreferences.setPremiumUser(PremiumActivity.this, premiumUnlocked);

                    if(premiumUnlocked){
                        purchase = inventory.getPurchase("premium");
                        makeUserPremium();
                    }else{
                        // The price shows only when the lookup returns a value; otherwise the
                        // label keeps the visibility from its layout.
                        String price = getPrice("premium");
                        if(price != null) {
                            priceText.setVisibility(View.VISIBLE);
                            priceText.setText("Price: " + price);
                        }
                    }

                    // isFinishing keeps recreate from running on an activity that makeUserPremium
                    // has just finished.
                    if(changed && !isFinishing()) recreate();

                }

                // The async flag is cleared even after a failed query, so the helper will accept
                // the next operation.
                if (billingHelper != null)
                    billingHelper.flagEndAsync();
            }
        };
        try {
            // If another billing operation is still running, the query is skipped and only a stack
            // trace is printed.
            billingHelper.queryInventoryAsync(gotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startPurchase() {
        IabHelper.OnPurchaseListener purchaseListener = new IabHelper.OnPurchaseListener() {
            @Override
            public void onIabPurchaseFinished(BillingResult billingResult, Purchase purchase) {

                // On failure the async flag is cleared and the stored premium state is left as it
                // was.
                if(billingResult.isFailure()) {
                    billingHelper.flagEndAsync();
                    return;
                }

                // Only the "premium" SKU unlocks the app, and makeUserPremium then finishes the
                // activity.
                if(purchase.getSku().equals("premium")) {
                    premiumUnlocked = true;
                    makeUserPremium();
                }
                billingHelper.flagEndAsync();
            }
        };


        try {
            // 10001 is the request code the purchase result carries back into onActivityResult.
            billingHelper.launchPurchaseFlow(PremiumActivity.this, "premium", 10001, purchaseListener);
        } catch(Exception e) {
            e.printStackTrace();
            // Any error while launching, including another operation still running, is shown to
            // the user as a short toast.
            Toast.makeText(PremiumActivity.this, "There is a problem with the In-App Purchase. Try again later.", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onClick(View view) {
        // Only the buy button registers this listener, so any click here starts a purchase.
        startPurchase();
    }
}
