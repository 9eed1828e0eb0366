/*
 * Decodes an image file into a Bitmap downsampled by a power of two to a size limit and rotated
 * upright by its EXIF orientation. decodeSampled reads only the bounds first, picks the sample
 * size, then decodes and applies the angle from readExifRotation.
 */
package com.zb.facechanger.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class BitmapLoader {
    
    /**
     * 根据最大宽高压缩图片
     * @param path 图片地址
     * @param maxWidthOrHeight 最大宽高，不大于0时不压缩
     * @param options 解码参数，可为null
     * @return 压缩后的图片
     */
    public static Bitmap decodeSampled(String path, int maxWidthOrHeight, BitmapFactory.Options options) {
        // A passed-in options object is modified: inJustDecodeBounds and inSampleSize are
        // overwritten.
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        
        //判断是否需要缩放
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        int sampleSize = 1;
        if (maxWidthOrHeight > 0) {
            // Halves both sides until each fits; a 4000x3000 image with a limit of 1024 goes to
            // 2000x1500, then 1000x750, giving sampleSize 4.
            while (width > maxWidthOrHeight || height > maxWidthOrHeight) {
                width /= 2;
                height /= 2;
                sampleSize *= 2;
            }
        }

        //读取图片
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap src = null;
        int rotateDegree = readExifRotation(path);
        if (rotateDegree == 0) {
            src = BitmapFactory.decodeFile(path, options);
        } else {
            Matrix matrix = new Matrix();  
            matrix.setRotate(rotateDegree); 
            // The unrotated bitmap is recycled once the rotated copy exists; a failed decode
            // returns null.
            Bitmap srcNoRotate = BitmapFactory.decodeFile(path, options);
            if (srcNoRotate == null) return null;
            src = Bitmap.createBitmap(srcNoRotate, 0, 0, 
                    srcNoRotate.getWidth(), srcNoRotate.getHeight(), matrix, false);  
            srcNoRotate.recycle();
        }
        return src;
    }
    
    /**
     * 读取图片的Orientation参数
     * @param path 图片地址
     * @return 角度
     */
    public static int readExifRotation(String path) {
        int rotation = 0;
        try {  
            ExifInterface exIf = new ExifInterface(path);  
            int attr = exIf.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);  
            // Only the three pure rotations are mapped; normal, mirrored or transposed
            // orientations and files that raise IOException give 0.
            switch (attr) {  
            case ExifInterface.ORIENTATION_ROTATE_90:  
                rotation = 90;
                break;  
            case ExifInterface.ORIENTATION_ROTATE_180:  
                rotation = 180;
                break;  
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;  
            }  
        } catch (IOException e) {
            e.printStackTrace();  
        }
        return rotation;
    }
}
