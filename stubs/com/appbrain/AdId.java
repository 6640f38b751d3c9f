// Stand-in for AppBrain's SDK, which no registry serves: the ad placements the app names.
package com.appbrain;

public enum AdId {
    EXIT
}
