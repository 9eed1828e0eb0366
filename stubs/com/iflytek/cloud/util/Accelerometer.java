// Stand-in for the face SDK's Accelerometer: the detection here does not use the device's tilt.
package com.iflytek.cloud.util;

import android.content.Context;

public class Accelerometer {

    public Accelerometer(Context context) {
    }

    public void start() {
    }
}
