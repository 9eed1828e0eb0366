package com.zb.detector;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;

public class ImageUtils {

    /**
     * 按给定的宽高比例裁剪图片，并缩放到宽为ratioX
     * @param srcImg    源图片
     * @param ratioX    宽的比例
     * @param ratioY    高的比例
     * @param centerPoint   裁剪的中心点
     * @param cropInfo  裁剪信息输出：x偏移、y偏移、缩放比例
     * @return 裁剪并缩放后的图片
     */
    public static Bitmap cropToAspect(Bitmap srcImg, int ratioX, int ratioY, Point centerPoint, float[] cropInfo) {
        // Crops the largest ratioX:ratioY region around centerPoint and scales it to ratioX wide.
        // cropInfo needs at least 3 slots and receives x offset, y offset and scale in source
        // pixels.
        int width = srcImg.getWidth();
        int height = srcImg.getHeight();

        // Reducing by the gcd keeps the trimming below small. Example: 640 and 480 reduce to 4:3.
        int gcd = DetectNativeLib.gcd(ratioX, ratioY);
        int aspectX = ratioX / gcd;
        int aspectY = ratioY / gcd;

        // Trims each side to a whole multiple of its aspect part, so the integer divisions below
        // stay exact.
        width = width - width % aspectX;
        height = height - height % aspectY;
        
        
        // Shrinks only the side that is too long. Example: 1000x700 at 4:3 trims to 1000x699, then
        // width = 699*4/3 = 932.
        if (width * aspectY > height * aspectX) {
            width = height * aspectX / aspectY;
        } else if(width * aspectY < height * aspectX) {
            height = width * aspectY / aspectX;
        }
        
        int cropX = Math.max(0, centerPoint.x - width / 2);
        // Shifts the crop back inside the image when the centre is near the right or bottom edge.
        if (cropX + width > srcImg.getWidth()) cropX = srcImg.getWidth() - width;
        int cropY = Math.max(0, centerPoint.y - height / 2);
        if (cropY + height > srcImg.getHeight()) cropY = srcImg.getHeight() - height;
        Matrix matrix = new Matrix();
        // Example: 640 / 932 ≈ 0.687, so the result is about 640x480.
        float scaleX = (float) ratioX / width;
        matrix.setScale(scaleX, scaleX);
        cropInfo[0] = cropX;
        cropInfo[1] = cropY;
        cropInfo[2] = scaleX;
        return Bitmap.createBitmap(srcImg, cropX, cropY, width, height, matrix, false);
    }
    
    /**
     * 将argb模式的像素数据转为yuv420sp模式的数据
     * @param argb 源像素数据
     * @param width 图像宽
     * @param height 图像高 
     * @return byte[] yuv420sp数据
     */
    public static byte[] argbToYuv420(int[] argb, int width, int height) {
        // Output is width*height luma bytes followed by width*height/2 interleaved chroma bytes.
        // Width and height are expected to be even.
        int frameSize = width * height;
        byte[] data = new byte[frameSize * 3 / 2];

        int R, G, B, Y, u, v;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int pixel = argb[j * width + i];
                R = (pixel >> 16) & 0xff;
                G = (pixel >> 8) & 0xff;
                B = pixel & 0xff;
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                u = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                v = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                // Luma is clamped to 16..255 and chroma to 0..255 before the byte cast.
                if (Y < 16)
                    Y = 16;
                else if (Y > 255)
                    Y = 255;
                    
                if (u < 0)
                    u = 0;
                else if (u > 255)
                    u = 255;
                if (v < 0)
                    v = 0;
                else if (v > 255)
                    v = 255;
                    
                // NV21 has a plane of Y and interleaved planes of VU each subsampled by a factor of 2 meaning for
                // every 4 Y pixels there are 1 V and 1 U. Note the sampling is every other pixel AND every other scanList.
                data[j * width + i] = (byte) Y;
                // All four pixels of a 2x2 block write the same pair, so the last pixel in raster
                // order wins. V goes at the even offset and U at the odd one.
                data[frameSize + (j >> 1) * width + (i & ~1)] = (byte) v;
                data[frameSize + (j >> 1) * width + (i & ~1) + 1] = (byte) u;
            }
        }
        return data;
    }
}
