package com.zb.detector;

import android.content.Context;
import android.graphics.Bitmap;

import com.zb.detector.iflytek.IFlytekFaceDetector;

public abstract class FaceDetector2 {
    
    /**
     * Every detector created here is backed by the iFlytek SDK.
     */
    public static FaceDetector2 create(Context context) {
        return new IFlytekFaceDetector(context);
    }
    
    public abstract FaceInfo[] detect(Bitmap source);

    /**
     * Frees the detector's native resources; the detector is not used afterwards.
     */
    public abstract void release();
}
