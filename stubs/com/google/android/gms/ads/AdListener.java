// Stand-in for the ad service's AdListener: onAdLoaded when an ad has loaded, onAdClosed when a
// shown ad has closed.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
