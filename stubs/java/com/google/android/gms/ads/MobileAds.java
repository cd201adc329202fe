package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads 17's MobileAds: no ad service is reached from here.
 */
public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
