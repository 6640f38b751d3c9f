/*
 * Sells the single in-app product "remove_ads". onCreate starts the billing helper's setup, and
 * the button launches the purchase flow. A successful purchase stores true under "remove_ads" in
 * the default shared preferences and closes the screen, while a failed setup or purchase is shown
 * in an alert. Activity results go to the helper first, and the helper is disposed when the
 * activity is destroyed.
 */
package com.daldeza.ringtones;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.zdn35.billing.util.IabHelper;
import com.zdn35.billing.util.IabResult;
import com.zdn35.billing.util.Purchase;

@SuppressWarnings("deprecation")
public class RemoveAdsActivity extends AppCompatActivity {
    static final int RC_REQUEST = 10001;
    protected IabHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ads);

        mHelper = new IabHelper(this, getResources().getString(R.string.b6_4EPK));
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess())
                    complain("Problem setting up in-app billing: " + result);
            }
        });

        findViewById(R.id.remove_ads_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHelper.launchPurchaseFlow(RemoveAdsActivity.this, "remove_ads", RC_REQUEST, mPurchaseFinishedListener, "");
            }
        });
    }

    // Called when the purchase flow of "remove_ads" is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }
            // commit() writes synchronously, so the flag is stored before finish() returns to
            // MainActivity. MainActivity reads the flag at launch to hide the banners, as the
            // tests check.
            PreferenceManager.getDefaultSharedPreferences(RemoveAdsActivity.this).edit().putBoolean("remove_ads", true).commit();
            finish();
        }
    };

    void complain(String message) {
        new AlertDialog.Builder(this).setMessage("Error: " + message).setNeutralButton("OK", null).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper gets the first look at every result. When it declines the result, or once
        // onDestroy has cleared mHelper, the result goes to the default handling.
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHelper != null) mHelper.dispose();
        // Clearing the field makes onActivityResult skip a disposed helper.
        mHelper = null;
    }
}
