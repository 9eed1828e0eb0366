// Stand-in for the ad service's AdListener, with the member names its callers use:
// a() when an ad has loaded, c() when a shown ad has closed.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void a() {
    }

    public void c() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
