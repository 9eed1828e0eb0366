/*
 * Base for the app's screens: it keeps its own destroyed flag, can switch the window to
 * translucent full-screen, manages one lazily created interstitial ad and ties an analytics
 * session to the span from resume to pause. The ad listener schedules retries and preloads on a
 * main-thread handler one second later. Each scheduled call returns early once the screen is
 * destroyed, which ends the loop. Subclasses react to ads through onAdShown and onAdClosed.
 */
package com.zb.facechanger.base;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zb.facechanger.R;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set only after super.onDestroy, and isDestroyed returns it, so background threads such as
     * the album loader can check it.
     */
    private boolean destroyed = false;

    private Handler handler = new Handler(Looper.getMainLooper());

    protected void setTranslucentStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    private InterstitialAd interstitialAd;

    /**
     * The listener is built only on the first call, so the shouldShow it captures is the one used
     * by onAdLoaded and by every failure retry; later calls just request a load.
     */
    protected void loadInterstitialAd(final boolean shouldShow) {
        if (isDestroyed()) {
            return;
        }
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_unit_id));
            interstitialAd.setAdListener(new AdListener() {
                // ad closed: preload the next one without showing it
                @Override
                public void onAdClosed() {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadInterstitialAd(false);
                        }
                    }, 1000);
                    BaseActivity.this.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    // Retries with the same flag every second until a load succeeds or the screen
                    // is destroyed.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadInterstitialAd(shouldShow);
                        }
                    }, 1000);
                }

                // ad loaded: show it right away if requested
                @Override
                public void onAdLoaded() {
                    if (shouldShow) {
                        showInterstitialAd();
                    }
                }
            });
        }
        // Skips a second request while one is pending or a loaded ad is still unshown.
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    protected boolean showInterstitialAd() {
        // Returns false when the screen is destroyed, the ad was never set up or it has not loaded
        // yet, so callers can go on without an ad.
        if (!isDestroyed() && interstitialAd != null  && interstitialAd.isLoaded()) {
            interstitialAd.show();
            onAdShown();
            return true;
        } else {
            return false;
        }
    }

    protected void onAdClosed() {

    }

    protected void onAdShown() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        FlurryHelper.startFlurrySession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FlurryHelper.endFlurrySession(this);
    }

}
