/*
 * Runs face aging on one background worker. A caller passes a face bitmap and four landmark
 * points. The worker derives five more landmarks and hands all of them to the native aging
 * processor. It then sets up a warp of the aged result, encodes an MP4 and reports its path to the
 * listener. The static block loads OpenCV and the native library once. setup must run before
 * setAges, processImage or loadShaderString, since it creates the processor and stores the shared
 * static context. Jobs and release go through the same single-thread executor, so they run in the
 * order submitted.
 */
package com.dev.ly.oldboothvideolib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;

import com.dev.ly.oldboothvideolib.filter.TpsWarpFilter;
import com.dev.ly.oldboothvideolib.util.BitmapMatConverter;
import com.dev.ly.oldboothvideolib.video.VideoEncoder;

public class ImageProcessorEntry implements ImageProcessor {

    /**
     * Static and read by OdifyProcessor.init and loadShaderString. It is null until setup and
     * again after release, and while it is non-null setup returns at once.
     */
    public static Context androidContext;

    ProcessListener processListener;

    /**
     * Has one thread, so queued jobs never overlap and each runs to completion before the next
     * starts.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(1);

    /**
     * Each job writes these when it starts, and caculateFeaturePoints and processImage read them
     * later in the same job.
     */
    PointF imageSize, leftEye, rightEye, mouth, chin;

    Bitmap bitmap;

    OdifyProcessor odifyProcessor;

    TpsWarpFilter tpsWarpFilter;

    File videoFile;

    /**
     * Becomes true only when OpenCV initialised, which is also the only case in which the oldify
     * library gets loaded.
     */
    static boolean opcvSuccess = false;

    public static ImageProcessorEntry instance = new ImageProcessorEntry();

    static {
        // The native library is loaded only after OpenCV succeeds, so a failed init leaves
        // opcvSuccess false and oldify unloaded.
        if (OpenCVLoader.initDebug())//初始化opencv dll
        {
            opcvSuccess = true;
            System.loadLibrary("oldify");
        }
    }

    static public boolean checkDependences() {
        return opcvSuccess;
    }

    /**
     * Wraps the native Mat at the given address, converts it to an ARGB bitmap and writes it as a
     * JPEG at quality 100 into the external cache dir, replacing any file with that name. Needs
     * androidContext to be set.
     */
    static public void saveFile(long mat, String name) {

        Bitmap bitmap = BitmapMatConverter.matToBitmap(new Mat(mat), Bitmap.Config.ARGB_8888);

        File file = new File(androidContext.getExternalCacheDir(), name);

        try (FileOutputStream fos = new FileOutputStream(file, false)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            bitmap.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public synchronized void setup(Context context) {
        // A second setup before release keeps the first context and processor.
        if (androidContext != null)
            return;
        androidContext = context;
        odifyProcessor = new OdifyProcessor();
        odifyProcessor.init();
        //默认年龄
        odifyProcessor.setAges(100);

        tpsWarpFilter = new TpsWarpFilter();
    }

    public void setProcessListener(ProcessListener processListener) {
        this.processListener = processListener;
    }

    public void setOutPutFile(File file) {
        videoFile = file;
    }

    @Override
    public void setAges(float ages) {
        // Valid only after setup, which creates odifyProcessor.
        odifyProcessor.setAges(ages);
    }

    @Override
    public void processImage(final Bitmap input, final PointF lEye, final PointF rEye, final PointF mouthPoint, final PointF chinPoint) {

        // The fields are set on the worker when the job starts, so a later call cannot change
        // them while an earlier job runs.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                bitmap = input;

                imageSize = new PointF(input.getWidth(), input.getHeight());

                leftEye = lEye;
                rightEye = rEye;
                mouth = mouthPoint;
                chin = chinPoint;

                // Must run before processImage, which reads the derived _ fields.
                caculateFeaturePoints();

                processImage();
            }
        });
    }

    @Override
    public void release() {
        // The processor is freed on the worker, after the jobs already queued that use it.
        final OdifyProcessor processor = odifyProcessor;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                processor.release();
            }
        });
        // The context is cleared at once on the calling thread, while the processor's release
        // waits in the queue behind pending jobs. A later setup then creates a fresh processor.
        androidContext = null;
    }

    /**
     * Scratch points shared by all jobs and overwritten by caculateFeaturePoints from the four
     * input landmarks.
     */
    PointF _mouthLeft = new PointF(), _mouthRight = new PointF(), _faceContourLeft = new PointF(),
            _faceContourRight = new PointF(), _faceContourForeHead = new PointF();


    private void caculateFeaturePoints() {

        // eyeVector points from the right eye to the left. Mouth corners sit 0.4 of it either side
        // of the mouth, and cheek points sit 0.5 beyond each eye. Example: leftEye (300,200),
        // rightEye (200,200), mouth (250,300) give eyeVector (100,0), mouth corners
        // (290,300)/(210,300) and cheeks (350,200)/(150,200).
        PointF eyeVector = new PointF(leftEye.x - rightEye.x, leftEye.y - rightEye.y);
        /**
         * 嘴巴
         */
        _mouthLeft.x = mouth.x + eyeVector.x * 0.4f;
        _mouthLeft.y = mouth.y + eyeVector.y * 0.4f;

        _mouthRight.x = mouth.x - eyeVector.x * 0.4f;
        _mouthRight.y = mouth.y - eyeVector.y * 0.4f;

        /**
         * 脸颊两侧
         */
        _faceContourLeft.x = leftEye.x + eyeVector.x * 0.5f;
        _faceContourLeft.y = leftEye.y + eyeVector.y * 0.5f;

        _faceContourRight.x = rightEye.x - eyeVector.x * 0.5f;
        _faceContourRight.y = rightEye.y - eyeVector.y * 0.5f;


        /**
         * 前额
         */
        PointF eye_mid = new PointF((leftEye.x + rightEye.x) / 2, (leftEye.y + rightEye.y) / 2);
        // The forehead point is the chin mirrored through the eye midpoint. Midpoint (250,200)
        // with chin (250,400) gives (250,0).
        _faceContourForeHead.x = eye_mid.x * 2 - chin.x;
        _faceContourForeHead.y = eye_mid.y * 2 - chin.y;
    }

    private File createVideoFile() {
        // Without setOutPutFile, each job gets a new timestamped file under Movies/Odify_Camera.
        return videoFile == null ? generateVideoFile("Odify_Camera") : videoFile;
    }

    private void processImage() {

        // Runs first because it clears sourcePoints and targetPoints before its native call, so
        // the lists read below belong to this image.
        odifyProcessor.processImageSize(
                imageSize,
                leftEye, rightEye,
                _mouthLeft, _mouthRight, mouth,
                _faceContourLeft, _faceContourRight, chin, _faceContourForeHead
        );

        Bitmap result = odifyProcessor.processImage(
                bitmap,
                leftEye, rightEye,
                _mouthLeft, _mouthRight, mouth,
                _faceContourLeft, _faceContourRight, chin, _faceContourForeHead
        );


        // A null result skips encoding, and the listener gets no callback for this job.
        if (result != null) {


            File file = createVideoFile();

            // Only entries 19 to 40 drive the warp (subList's end is exclusive), so each list
            // needs at least 41 points. Copying detaches them from the processor's lists, which
            // the next job clears.
            ArrayList<PointF> ctr = new ArrayList(odifyProcessor.sourcePoints.subList(19, 41));
            ArrayList<PointF> dst = new ArrayList(odifyProcessor.targetPoints.subList(19, 41));

            tpsWarpFilter.setBitmap(result);
            tpsWarpFilter.setImageSize(new float[]{imageSize.x, imageSize.y});
            tpsWarpFilter.setWarpPoints(ctr, dst);

            PointF eye_mid = new PointF((leftEye.x + rightEye.x) / 2, (leftEye.y + rightEye.y) / 2);

            // The eye centre's x is given as a fraction of the image width. Example: 250 in a
            // 500-wide image gives 0.5.
            tpsWarpFilter.setEyeCenterX(eye_mid.x / imageSize.x);
            tpsWarpFilter.setProgress(0);

            // Scales so that neither side exceeds 1024.
            int[] movieSize = computeMovieSize(result.getWidth(), result.getHeight(), 1024);


            // The encoder receives the original bitmap plus the filter holding the aged result.
            // That result is recycled only after encode returns.
            new VideoEncoder().encode(bitmap, tpsWarpFilter, file.getPath(), movieSize[0], movieSize[1]);

            result.recycle();

            // Called on the worker thread, not the thread that called processImage.
            if (processListener != null) processListener.onVideoProcessed(file.getPath());

        }
    }

    /**
     * factor is the largest scale that fits both sides within target, and images already inside it
     * are left unscaled. Example: 2048x1536 gives min(0.5, 0.667) = 0.5, so 1024x768. 800x600
     * gives 1.28 > 1, so it stays 800x600. The int cast truncates.
     */
    private int[] computeMovieSize(int width, int height, int target) {

        float factor = Math.min((float) target / width, (float) target / height);

        if (factor > 1)
            return new int[]{width, height};
        return new int[]{(int) (width * factor), (int) (height * factor)};
    }

    /**
     * ok becomes true once compress returns without an IOException; the boolean that compress
     * returns is not used.
     */
    boolean writeToFile(Bitmap bmp, File file) {
        boolean ok = false;
        try (FileOutputStream fileOutputStream = new FileOutputStream(file, false)) {

            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

            ok = true;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return ok;
    }


    public static File generateVideoFile(String savePath) {
        // The directory is created if it is missing.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), savePath);

        if (!folder.exists()) {
            folder.mkdirs();
        }

        // The name has one-second resolution, so two calls within the same second yield the same
        // path.
        final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        String date = sDateFormat.format(new Date());

        return new File(folder, date + ".mp4");
    }

    /**
     * 加载本地assets文件夹中的shader
     *
     * @param shaderFileName shader文件名
     * @return shader脚本字符串
     */
    public static String loadShaderString(String shaderFileName) {
        // Reads the asset as UTF-8 in 1024-char chunks until read returns no more characters.
        // Returns null if opening or reading throws. Needs androidContext to be set.
        String result = null;
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(androidContext.getAssets().open(shaderFileName), "utf-8");
            int len = 0;
            StringBuffer sb = new StringBuffer();
            char[] buffer = new char[1024];
            while ((len = isr.read(buffer, 0, buffer.length)) > 0) {
                sb.append(buffer, 0, len);
            }
            isr.close();
            result = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


}
