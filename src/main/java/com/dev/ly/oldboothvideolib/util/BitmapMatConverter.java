package com.dev.ly.oldboothvideolib.util;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Copies pixels between Bitmaps and Mats. Mats hold OpenCV's channel order: CV_8UC3 is BGR,
 * CV_8UC4 is BGRA and CV_8UC1 is gray.
 */
public class BitmapMatConverter {

    /**
     * Returns a new Mat of the given type (CV_8UC1, CV_8UC3 or CV_8UC4) with the bitmap's pixels.
     * Without unPremultiplyAlpha the colours of a CV_8UC4 Mat are premultiplied by alpha, as the
     * bitmap keeps them.
     */
    public static Mat bitmapToMat(Bitmap bitmap, int type, boolean unPremultiplyAlpha) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int channels = CvType.channels(type);
        byte[] data = new byte[pixels.length * channels];
        for (int i = 0, j = 0; i < pixels.length; i++, j += channels) {
            int p = pixels[i];
            int a = p >>> 24, r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            if (channels == 1) {
                data[j] = (byte) ((r * 77 + g * 150 + b * 29) >> 8);
                continue;
            }
            if (channels == 4 && !unPremultiplyAlpha) {
                r = r * a / 255;
                g = g * a / 255;
                b = b * a / 255;
            }
            data[j] = (byte) b;
            data[j + 1] = (byte) g;
            data[j + 2] = (byte) r;
            if (channels == 4) data[j + 3] = (byte) a;
        }
        Mat mat = new Mat(height, width, CvType.makeType(CvType.CV_8U, channels));
        mat.put(0, 0, data);
        return mat;
    }

    /**
     * Returns a new bitmap of the Mat's size; 1, 3 and 4 channel Mats of 8-bit depth are read.
     */
    public static Bitmap matToBitmap(Mat mat, Bitmap.Config config) {
        int width = mat.cols();
        int height = mat.rows();
        int channels = mat.channels();
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0, j = 0; i < pixels.length; i++, j += channels) {
            int b = data[j] & 0xff;
            int g = channels == 1 ? b : data[j + 1] & 0xff;
            int r = channels == 1 ? b : data[j + 2] & 0xff;
            int a = channels == 4 ? data[j + 3] & 0xff : 0xff;
            pixels[i] = a << 24 | r << 16 | g << 8 | b;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
