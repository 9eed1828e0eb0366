#include <jni.h>

/* Greatest common divisor by Euclid's algorithm. */
JNIEXPORT jint JNICALL
Java_com_zb_detector_DetectNativeLib_gcd(JNIEnv *env, jclass clazz, jint a, jint b) {
    if (a < 0) a = -a;
    if (b < 0) b = -b;
    while (b != 0) {
        jint t = a % b;
        a = b;
        b = t;
    }
    return a;
}

/*
 * Scales an NV21 frame to dstWidth wide and its height by the same factor, by nearest sample:
 * the luma plane, then the interleaved VU plane at half resolution.
 */
JNIEXPORT void JNICALL
Java_com_zb_detector_DetectNativeLib_scaleYUV(JNIEnv *env, jclass clazz, jbyteArray srcData, jint srcWidth,
                                              jint srcHeight, jbyteArray dstData, jint dstWidth) {
    jint dstHeight = (jint) ((long long) srcHeight * dstWidth / srcWidth) & ~1;
    jbyte *src = (*env)->GetByteArrayElements(env, srcData, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, dstData, NULL);
    for (jint y = 0; y < dstHeight; y++) {
        jint sy = (jint) ((long long) y * srcHeight / dstHeight);
        for (jint x = 0; x < dstWidth; x++) {
            dst[y * dstWidth + x] = src[sy * srcWidth + (jint) ((long long) x * srcWidth / dstWidth)];
        }
    }
    jbyte *srcVu = src + srcWidth * srcHeight;
    jbyte *dstVu = dst + dstWidth * dstHeight;
    for (jint y = 0; y < dstHeight / 2; y++) {
        jint sy = (jint) ((long long) y * (srcHeight / 2) / (dstHeight / 2));
        for (jint x = 0; x < dstWidth / 2; x++) {
            jint sx = (jint) ((long long) x * (srcWidth / 2) / (dstWidth / 2));
            dstVu[y * dstWidth + 2 * x] = srcVu[sy * srcWidth + 2 * sx];
            dstVu[y * dstWidth + 2 * x + 1] = srcVu[sy * srcWidth + 2 * sx + 1];
        }
    }
    (*env)->ReleaseByteArrayElements(env, srcData, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dstData, dst, 0);
}
