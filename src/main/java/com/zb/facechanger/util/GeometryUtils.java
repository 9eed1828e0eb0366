/*
 * Integer-point vector helpers plus aspect-ratio fitting that crops a Bitmap to the best of
 * several candidate sizes. cropToSize asks bestFitSize for a size, which scores each candidate
 * with aspectFitScore, then crops around the image centre with ImageUtils.cropToAspect.
 */
package com.zb.facechanger.util;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.zb.detector.ImageUtils;

public class GeometryUtils {

    /**
     * 向量相加
     */
    public static void add(Point vector, Point delta) {
        vector.x += delta.x;
        vector.y += delta.y;
    }
    
    /**
     * 向量相减
     * @return 新的向量a - b
     */
    public static Point subtract(Point a, Point b) {
        return new Point(a.x - b.x, a.y - b.y);
    }
    
    /**
     * 向量长度变化
     */
    public static void scale(Point vector, float scale) {
        vector.set((int) (vector.x * scale), (int) (vector.y * scale));
    }
    
    /**
     * 从start指向end的连线与水平方向的夹角（角度）
     */
    public static float angleBetween(Point start, Point end) {
        // Returns degrees in -90..90 from the vertical offset alone, so the sign of the x offset
        // is lost; (0,0) to (3,4) gives asin(0.8), about 53.13, and equal points give NaN.
        double length = Math.pow(Math.pow(start.x - end.x, 2) + Math.pow(start.y - end.y, 2), 0.5);
        return (float) (Math.asin((end.y - start.y) / length ) * 180 / Math.PI);
    }
    
    /**
     * 求两个矩形的并集，结果保存在srcRect中
     */
    public static void union(Rect srcRect, Rect unionRect) {
        if (srcRect.left > unionRect.left) srcRect.left = unionRect.left;
        if (srcRect.top > unionRect.top) srcRect.top = unionRect.top;
        if (srcRect.right < unionRect.right) srcRect.right = unionRect.right;
        if (srcRect.bottom < unionRect.bottom) srcRect.bottom = unionRect.bottom;
    }
    
    /**
     * 按给定宽高比放入width x height区域时的适配得分
     */
    public static float aspectFitScore(int width, int height, float aspect) {
        // Area of the largest rectangle of this aspect inside width x height: narrower than the
        // aspect means width-limited, area width²/aspect; 1000x1000 at 4/3 gives 750000.
        if ((float) width / height <= aspect) {
            return width * width / aspect;
        } else {
            return height * height * aspect;
        }
    }
    
    /**
     * 从多个sizes中找出最佳的一个
     */
    public static Point bestFitSize(int width, int height, Point... sizes) {
        Point bestAspect = sizes[0];
        float bestScore = aspectFitScore(width, height, bestAspect.x / (float) bestAspect.y);
        // A later size wins only with a strictly higher score, so ties keep the earlier one.
        for (int i = 1; i < sizes.length; i++) {
            float score = aspectFitScore(width, height, sizes[i].x / (float) sizes[i].y);
            if (score > bestScore) {
                bestAspect = sizes[i];
                bestScore = score;
            }
        }
        
        // Scales the chosen size by the largest whole factor that fits; for 1000x800 with (4,3)
        // and (16,9) the scores are 750000 and 562500, and 4:3 times 250 gives 1000x750.
        int scale = Math.min(width / bestAspect.x, height / bestAspect.y);
        return new Point(bestAspect.x * scale, bestAspect.y * scale);
    }

    /**
     * 从多个sizes中找出最佳的一个size，将图片按照该size大小进行裁剪并返回
     */
    public static Bitmap cropToSize(Bitmap src, Point... sizes) {
        int width = src.getWidth();
        int height = src.getHeight();
        Point bestFitSize = bestFitSize(width, height, sizes);

        float[] cropInfo = new float[3];
        Point centerPoint = new Point(width / 2, height / 2);
        // The offsets and scale written to cropInfo are dropped.
        return ImageUtils.cropToAspect(src, bestFitSize.x, bestFitSize.y, centerPoint, cropInfo);
    }
}
