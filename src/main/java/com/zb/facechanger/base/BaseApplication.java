/*
 * Sets up the Flurry analytics agent once when the app process starts, before any activity opens.
 */
package com.zb.facechanger.base;

import android.app.Application;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FlurryHelper.initFlurry(this);
    }

}
