/*
 * Drives RemoveAdsActivity against a billing helper in which a sku is owned only once a test adds
 * it to IabHelper.ownedSkus. Without it, the purchase fails with an error dialog and the ads stay.
 * With it, MainActivity stores the flag at launch, and a purchase stores the flag again and closes
 * the screen.
 */
package com.daldeza.ringtones;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.zdn35.billing.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void forgetPurchases() {
        // ownedSkus is static and outlives a test within the same JVM, so it is emptied after each
        // test.
        IabHelper.ownedSkus.clear();
    }

    @Test
    public void unpaidPurchaseFailsAndAdsStay() {
        MainActivity main = Phone.launch().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());

        RemoveAdsActivity activity = openRemoveAds(main);
        activity.findViewById(R.id.remove_ads_button).performClick();
        // The billing answer is posted to the main looper, which must run before the dialog or the
        // flag can be checked.
        ShadowLooper.idleMainLooper();
        // complain prefixes every message with "Error: ", so this identifies the failure dialog.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error: "));
        assertFalse(activity.isFinishing());
        assertFalse(pref.getBoolean("remove_ads", false));
    }

    @Test
    public void ownedRemoveAdsIsSavedAtStartAndByPurchase() {
        IabHelper.ownedSkus.add("remove_ads");
        MainActivity main = Phone.launch().get();
        assertTrue(pref.getBoolean("remove_ads", false));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.adView).getVisibility());

        // Clears the flag that the launch already saved, so the next assertion passes only if the
        // purchase wrote it.
        pref.edit().clear().commit();
        RemoveAdsActivity activity = openRemoveAds(main);
        activity.findViewById(R.id.remove_ads_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(pref.getBoolean("remove_ads", false));
        assertTrue(activity.isFinishing());
    }

    private static RemoveAdsActivity openRemoveAds(MainActivity main) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_remove_ads, 0);
        // Robolectric records started activities without launching them, so the activity is built
        // from the intent that MainActivity started.
        return Robolectric.buildActivity(RemoveAdsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }
}
