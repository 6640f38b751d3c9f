/*
 * Checks the banner fallback by reading what the app logs under the tag "ZDNPLX". After the AdMob
 * banner fails to load, the Facebook banner is tried, and its container must end up visible.
 */
package com.daldeza.ringtones;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

// In a JVM of its own (surefire's reuseForks=false): AdMob answers only the first activity that loads.
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Test
    public void failedAdMobBannerFallsBackToFacebook() throws Exception {
        MainActivity activity = Phone.launch().get();
        // Waits in real time, up to 100 rounds of 100 ms (about 10 s), and idles the main looper a
        // minute ahead after each sleep so that posted callbacks run. The loop stops early once
        // the FB error has been logged.
        for (int i = 0; i < 100 && !logged("AdListener FB onError"); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        }
        assertTrue(logged("AdListener AdMob onAdFailedToLoad"));
        assertTrue(logged("AdListener FB onError"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fb_container).getVisibility());
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZDNPLX"))
            if (item.msg.startsWith(message)) return true;
        return false;
    }
}
