// Stand-in for the ad service's banner AdView: a load fills it at once, on the main looper, with a
// plain grey banner.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        post(new Runnable() {
            @Override
            public void run() {
                setBackgroundColor(0xFF9E9E9E);
            }
        });
    }
}
