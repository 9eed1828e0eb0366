package com.zb.detector;

public class DetectNativeLib {
    static {
        System.loadLibrary("detect-native-lib");
    }
    
    /**
     * 求最大公约数
     */
    public static native int gcd(int a, int b);
    
    /**
     * 缩放YUV图像数据
     * @param srcData 源图像YUV数据
     * @param srcWidth 源图像宽度
     * @param srcHeight 源图像高度
     * @param dstData 目标图像数据
     * @param dstWidth 目标图像宽度
     */
    public static native void scaleYUV(byte[] srcData, int srcWidth, int srcHeight, byte[] dstData, int dstWidth);
}
