// Stand-in for the ad service's InterstitialAd. A load fills at once and a shown ad reports itself
// closed, each on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private String adUnitId;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Never fails, and ignores the request and ad unit id; the real class fetches from the ad
     * service and may call onAdFailedToLoad.
     */
    public void loadAd(AdRequest request) {
        loading = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                loaded = true;
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdClosed();
            }
        });
    }
}
