// Stand-in for the ads SDK's banner listener.
package com.google.android.gms.ads;

/**
 * Unlike the SDK's class, this has no onAdFailedToLoad or onAdClicked callback.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
