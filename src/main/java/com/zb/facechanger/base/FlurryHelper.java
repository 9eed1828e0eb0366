/*
 * Static wrappers around FlurryAgent: a one-time setup with logging and uncaught-exception
 * capture, called from BaseApplication, plus session start and end, called from BaseActivity's
 * onResume and onPause.
 */
package com.zb.facechanger.base;

import android.content.Context;

import com.flurry.android.FlurryAgent;

public class FlurryHelper {

    public static void initFlurry(Context context) {
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .build(context, "YOUR_FLURRY_API_KEY");
    }

    public static void startFlurrySession(Context context) {
        FlurryAgent.onStartSession(context);
    }

    public static void endFlurrySession(Context context) {
        FlurryAgent.onEndSession(context);
    }

}
