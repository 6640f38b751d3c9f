// Stand-in for AppBrain's SDK, which no registry serves: no ad network is reachable here, so no ad
// is ever loaded and show() answers false.
package com.appbrain;

import android.app.Activity;
import android.content.Context;

public class InterstitialBuilder {
    public static InterstitialBuilder create() {
        return new InterstitialBuilder();
    }

    public InterstitialBuilder setAdId(AdId adId) {
        return this;
    }

    public InterstitialBuilder setFinishOnExit(Activity activity) {
        return this;
    }

    public InterstitialBuilder preload(Context context) {
        return this;
    }

    public boolean show(Context context) {
        return false;
    }
}
