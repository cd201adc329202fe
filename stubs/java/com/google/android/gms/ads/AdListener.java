package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads 17's AdListener.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
