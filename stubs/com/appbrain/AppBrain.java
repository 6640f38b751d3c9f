// Stand-in for AppBrain's SDK, which no registry serves: no ad network is reachable here.
package com.appbrain;

import android.content.Context;

public class AppBrain {
    public static void init(Context context) {
    }
}
