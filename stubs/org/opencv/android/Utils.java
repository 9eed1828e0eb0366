// Stand-in for OpenCV's Android Utils: decodes a raw resource into a BGR Mat.
package org.opencv.android;

import android.content.Context;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    public static Mat loadResource(Context context, int resourceId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        }
        // Forces colour and throws if undecodable; OpenCV's own decodes unchanged and returns the
        // empty Mat.
        Mat mat = Imgcodecs.imdecode(new MatOfByte(bytes.toByteArray()), Imgcodecs.IMREAD_COLOR);
        if (mat.empty()) throw new IOException("can not decode resource " + resourceId);
        return mat;
    }
}
