/*
 * Java side of a native aging engine. init creates the native object and loads two face-mask
 * images from raw resources as OpenCV Mats, whose native addresses go into every processImage
 * call. For each image, ImageProcessorEntry calls processImageSize and then processImage and reads
 * the TPS point lists in between. release frees the native object.
 */
package com.dev.ly.oldboothvideolib;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.io.IOException;
import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.CvType;

import com.dev.ly.oldboothvideolib.util.BitmapMatConverter;

public class OdifyProcessor {

    /**
     * Handle from n_new that every native call takes as its first argument. It is meaningful only
     * between init and release.
     */
    long nativeObject;


    /**
     * Native addresses of the Mats held alongside them. They stay 0 if loading throws, because the
     * catch only logs.
     */
    long face_mask_veryold;
    Mat veryOldMat;

    long face_mask_old;
    Mat oldMat;


    /**
     * TPS源点集
     */
    public ArrayList<PointF> sourcePoints = new ArrayList<>();
    /**
     * TPS目标点集
     */
    public ArrayList<PointF> targetPoints = new ArrayList<>();


    public void init() {

        nativeObject = n_new();

        try {
            // Reads ImageProcessorEntry.androidContext, so setup stores the context before calling
            // init.
            veryOldMat = Utils.loadResource(ImageProcessorEntry.androidContext, R.raw.face_mask_veryold);

            oldMat = Utils.loadResource(ImageProcessorEntry.androidContext, R.raw.face_mask_old);

            face_mask_veryold = veryOldMat.nativeObj;
            face_mask_old = oldMat.nativeObj;

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    native long n_new();

    public void release() {
        n_release(nativeObject);
    }

    static native void n_release(long ptr);

    public void setAges(float ages) {
        n_setAges(nativeObject, ages);
    }

    public float getAges() {

        return n_getAges(nativeObject);
    }

    static native void n_setAges(long ptr, float ages);

    static native float n_getAges(long ptr);


    native void n_processImageSize(long ptr,
                                   PointF imageSize, PointF eyel, PointF eyer,
                                   PointF mouthLeft, PointF mouthRight, PointF mouth,
                                   PointF faceContourLeft, PointF faceContourRight, PointF chin, PointF faceContourTop
    );


    public void processImageSize(
            PointF imageSize,
            PointF eyel, PointF eyer,
            PointF mouthLeft, PointF mouthRight, PointF mouth,
            PointF faceContourLeft, PointF faceContourRight, PointF chin, PointF faceContourTop
    ) {
        // Clearing both lists before the native call means they afterwards hold nothing from a
        // previous image. ImageProcessorEntry copies entries 19 to 40 from them.
        sourcePoints.clear();
        targetPoints.clear();
        n_processImageSize(nativeObject,
                imageSize,
                eyel, eyer,
                mouthLeft, mouthRight, mouth,
                faceContourLeft, faceContourRight, chin, faceContourTop
        );
    }


    native long n_processImage(long ptr, long ptrFormBitmap,
                               long face_mask_veryold, long face_mask_old,
                               PointF eyel, PointF eyer,
                               PointF mouthLeft, PointF mouthRight, PointF mouth,
                               PointF faceContourLeft, PointF faceContourRight, PointF chin, PointF faceContourTop

    );


    public Bitmap processImage(Bitmap input,
                               PointF eyel, PointF eyer,
                               PointF mouthLeft, PointF mouthRight, PointF mouth,
                               PointF faceContourLeft, PointF faceContourRight, PointF chin, PointF faceContourTop
    ) {

        // Converts the input to a 3-channel 8-bit Mat, whose address goes to the native code.
        Mat dstMat = BitmapMatConverter.bitmapToMat(input, CvType.CV_8UC3, false);

        long resultPtr = n_processImage(nativeObject, dstMat.nativeObj,
                face_mask_veryold, face_mask_old,
                eyel, eyer,
                mouthLeft, mouthRight, mouth,
                faceContourLeft, faceContourRight, chin, faceContourTop
        );

        // The input Mat is freed once the native call returns. The result Mat wraps the returned
        // address and is released after conversion to the Bitmap that is returned.
        dstMat.release();

        Mat result = new Mat(resultPtr);

        Bitmap out = BitmapMatConverter.matToBitmap(result, Bitmap.Config.ARGB_8888);

        result.release();

        return out;
    }
}
