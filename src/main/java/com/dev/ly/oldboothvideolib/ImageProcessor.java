package com.dev.ly.oldboothvideolib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import java.io.File;

public interface ImageProcessor {

    /**
     * 初始化
     */
    void setup(Context context);

    /**
     * Receives the path of the video file that was written.
     */
    interface ProcessListener {
        void onVideoProcessed(String file);
    }

    /**
     * May be null; in that case no notification is made.
     */
    void setProcessListener(ProcessListener processListener);

    void setOutPutFile(File file);

    /**
     * 设置处理年龄
     *
     * @param ages 年龄
     */
    void setAges(float ages);

    /**
     * 执行变老处理
     *
     * @param image    原始图像
     * @param leftEye  左眼位置
     * @param rightEye 右眼位置
     * @param mouth    嘴巴位置
     * @param chin     下巴位置
     */
    void processImage(Bitmap image, PointF leftEye, PointF rightEye, PointF mouth, PointF chin);

    /**
     * 用完之后释放
     */
    void release();
}
