/*
 * Finds faces in a Bitmap with the iFlytek SDK in two stages: a still-image pass locates faces,
 * then a 640x480 NV21 crop around them is fed repeatedly to the SDK's tracking call and the
 * results are mapped back to source coordinates. SDK setup and the accelerometer are process-wide
 * statics started by the first instance. The destroy counter and last frame size are static too,
 * so destroying any detector makes every other instance rebuild its own before its next tracking
 * call.
 */
package com.zb.detector.iflytek;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.iflytek.cloud.FaceDetector;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.util.Accelerometer;
import com.zb.detector.FaceDetector2;
import com.zb.detector.FaceInfo;
import com.zb.detector.ImageUtils;

/**
 * 使用IFlytek sdk进行人脸识别
 */
public class IFlytekFaceDetector extends FaceDetector2 {

    private static boolean sdkInitialized = false;
    private static Accelerometer accelerometer = null;

    private Context context;
    private FaceDetector detector;

    private static int lastWidth = -1;
    private static int lastHeight = -1;
    private static int destroyCount = 0;
    
    /**
     * Value of destroyCount when this instance's detector was last created; a mismatch means some
     * detector was destroyed since.
     */
    private int detectorVersion = destroyCount;

    public IFlytekFaceDetector(Context context) {
        this.context = context;
        if (!sdkInitialized) {
            SpeechUtility.createUtility(context, "appid=YOUR_IFLYTEK_APPID");
            sdkInitialized = true;
        }

        if (accelerometer == null) {
            accelerometer = new Accelerometer(context);
            accelerometer.start();
        }
        
        detector = FaceDetector.createDetector(context, null);
    }

    /**
     * Rebuilds the detector when any detector was destroyed since this one was made, or when the
     * frame size differs from the previous tracked frame; lastWidth of -1 means no previous frame.
     */
    private FaceInfo[] detectNV21(byte[] nv21Data, int width, int height, int direction) {
        Log.i("IFlyFaceDetector", "detectNV21: width=" + width + ", height=" + height + ", lastNV21DetectWidth="
                + lastWidth + ", lastNV21DetectHeight=" + lastHeight);
        //通过检测detector是否被销毁或者尺寸是否改变来判断是否真的重建
        if (detectorVersion != destroyCount || (lastWidth >= 0 && (lastWidth != width || lastHeight != height))) {
            recreateDetector();
        }
        lastWidth = width;
        lastHeight = height;
        String json = detector.trackNV21(nv21Data, width, height, 1, direction);
        return FaceJsonParser.parseFaces(json);
    }

    @Override
    public synchronized FaceInfo[] detect(Bitmap bitmap) {
        if (bitmap.isRecycled()) {
            Log.w("IFlyFaceDetector", "detectBitmap: bitmap has recycled");
            return new FaceInfo[0];
        }
        Log.i("IFlyFaceDetector", "start detect bitmap: width=" + bitmap.getWidth() + ", height="
                + bitmap.getHeight() + ", config=" + bitmap.getConfig());
        
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        String json = detector.detectARGB(bitmap);
        Rect[] rects = FaceJsonParser.parseRects(json);
        if (rects == null || rects.length == 0) {
            return new FaceInfo[0];
        }
        
        // Starts from the full image and moves each edge inward to the innermost face edge,
        // clamped to the image; with faces spanning x 100..200 and 300..400, left becomes 300 and
        // right 200, so centerX is 250.
        Rect unionFaceRect = new Rect(0, 0, width, height);
        for (Rect rect : rects) {
            if (rect.left > unionFaceRect.left) unionFaceRect.left = Math.min(rect.left, width);
            if (rect.top > unionFaceRect.top) unionFaceRect.top = Math.min(rect.top, height);
            if (rect.right < unionFaceRect.right) unionFaceRect.right = Math.max(rect.right, 0);
            if (rect.bottom < unionFaceRect.bottom) unionFaceRect.bottom = Math.max(rect.bottom, 0);
        }
        
        float[] cropInfo = new float[3];
        Point facePoint = new Point(unionFaceRect.centerX(),unionFaceRect.centerY());
        Log.i("IFlyFaceDetector", "face tend position=" + facePoint);
        // Crops a 4:3 area centred on that point and scales it to 640 wide; cropInfo receives the
        // x and y offset and the scale.
        Bitmap croppedBitmap = ImageUtils.cropToAspect(bitmap, 640, 480, facePoint, cropInfo);
        Log.i("IFlyFaceDetector", "crop bitmap for detect: width=" + croppedBitmap.getWidth() + ", height="
                + croppedBitmap.getHeight() + ", dx=" + cropInfo[0] + ", dy=" + cropInfo[1] + ", scale=" + cropInfo[2]);

        int[] pixels = new int[640 * 480];
        croppedBitmap.getPixels(pixels, 0, 640, 0, 0, 640, 480);
        // Freed only when it is a new bitmap, since createBitmap can hand back the source itself.
        if (croppedBitmap != bitmap) croppedBitmap.recycle();
        byte[] nv21Data = ImageUtils.argbToYuv420(pixels, 640, 480);
        
        Log.i("IFlyFaceDetector", "bitmap convert finished, start detect yuv");
        // A fresh detector tracks with no state from earlier frames, and its reset of lastWidth
        // keeps the first detectNV21 call from rebuilding it again.
        recreateDetector();
        FaceInfo[] faces = new FaceInfo[0];
        int detectCount = 0;
        // Tracks the same frame up to 20 times, 150 ms apart, keeping the latest non-empty result
        // and stopping after the fourth success.
        for (int i = 0; i < 20; ++i) {
            FaceInfo[] detectFaces = detectNV21(nv21Data, 640, 480, 0);
            Log.i("IFlyFaceDetector", "detect time=" + i + " faces count=" + detectFaces.length);
            if (detectFaces.length > 0) {
                detectCount++;
                faces = detectFaces;
            }
            if (detectCount > 3) break;
            try {
                Thread.sleep(150);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i("IFlyFaceDetector", "final detect result: detect success count=" + detectCount);

        // Dividing by the scale gives crop-area coordinates, then the offset gives source
        // coordinates; with a 1280-wide crop at x 200 the scale is 0.5, so x 100 becomes 200, then
        // 400.
        for (FaceInfo face : faces) {
            face.scale(1f / cropInfo[2]);
            face.translate((int) cropInfo[0], (int) cropInfo[1]);
        }

        return faces;
    }

    /**
     * Waits for a running detection to finish, then destroys the SDK detector.
     */
    @Override
    public synchronized void release() {
        // Synchronized with detect, so it waits for a running detection.
        destroyDetector();
    }

    private void recreateDetector() {
        destroyDetector();
        detector = FaceDetector.createDetector(context, null);
        detectorVersion = destroyCount;
        lastWidth = -1;
        lastHeight = -1;
        Log.i("IFlyFaceDetector", "detectNV21: create a new detector");
    }

    private void destroyDetector() {
        detector.destroy();
        destroyCount += 1;
    }
}
