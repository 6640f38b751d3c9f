// Stand-in for the maker's in-app billing helper, which no registry serves: the store's billing
// service can't be had here, so it answers unpaid. Only a test's own call (ownedSkus.add) owns a sku.
package com.zdn35.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final Set<String> ownedSkus = new HashSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                for (String sku : ownedSkus)
                    inventory.addPurchase(new Purchase(sku));
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."), inventory);
            }
        });
    }

    /**
     * Unlike the IabHelper of Android's in-app billing sample, which starts the store's buy screen
     * and reports through handleActivityResult, this stub answers on the main looper. It gives
     * success with a Purchase only for a sku in ownedSkus, and otherwise a user-cancelled result
     * with null.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        handler.post(new Runnable() {
            public void run() {
                if (ownedSkus.contains(sku))
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful."), new Purchase(sku));
                else
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User cancelled."), null);
            }
        });
    }

    // No store screen is ever started, so no activity result is ours.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        handler.removeCallbacksAndMessages(null);
    }
}
