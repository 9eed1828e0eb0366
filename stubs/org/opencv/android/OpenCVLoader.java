// Stand-in for OpenCV's Android loader: loads the OpenCV JNI library of Debian's libopencv-java.
package org.opencv.android;

import org.opencv.core.Core;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }
}
