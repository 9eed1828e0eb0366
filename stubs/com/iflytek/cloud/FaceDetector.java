// Stand-in for the face SDK's FaceDetector: detects for real with OpenCV's Haar cascades (Debian's
// opencv-data) and answers with the SDK's JSON: {"face":[{"position":{...},"landmark":{...}}]}.
// The eyes come from the eye cascade inside the face where it finds both, else, like the mouth and
// the nose, from the face box's proportions. left_eye is the eye on the image's left.
package com.iflytek.cloud;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import java.util.Arrays;
import java.util.Comparator;

public class FaceDetector {

    private static final String CASCADES = "/usr/share/opencv4/haarcascades/";
    private static CascadeClassifier faceCascade;
    private static CascadeClassifier eyeCascade;

    public static synchronized FaceDetector createDetector(Context context, String params) {
        if (faceCascade == null) {
            OpenCVLoader.initDebug();
            faceCascade = new CascadeClassifier(CASCADES + "haarcascade_frontalface_alt.xml");
            eyeCascade = new CascadeClassifier(CASCADES + "haarcascade_eye.xml");
        }
        return new FaceDetector();
    }

    public String detectARGB(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] luma = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            luma[i] = (byte) ((((p >> 16) & 0xff) * 77 + ((p >> 8) & 0xff) * 150 + (p & 0xff) * 29) >> 8);
        }
        return detect(luma, width, height, 0, false);
    }

    /** Reads the NV21 frame's luma plane; direction turns it by quarter turns before detection. */
    public String trackNV21(byte[] data, int width, int height, int isAlign, int direction) {
        return detect(data, width, height, direction, true);
    }

    public void destroy() {
    }

    private String detect(byte[] luma, int width, int height, int direction, boolean landmarks) {
        Mat gray = new Mat(height, width, CvType.CV_8UC1);
        gray.put(0, 0, Arrays.copyOf(luma, width * height));
        if (direction % 4 != 0) Core.rotate(gray, gray, (direction % 4) - 1);
        Imgproc.equalizeHist(gray, gray);
        MatOfRect found = new MatOfRect();
        faceCascade.detectMultiScale(gray, found, 1.1, 3, 0, new Size(gray.cols() / 20, gray.cols() / 20), new Size());
        JSONArray faces = new JSONArray();
        try {
            for (Rect face : found.toArray()) {
                JSONObject json = new JSONObject();
                json.put("position", new JSONObject().put("left", face.x).put("top", face.y)
                        .put("right", face.x + face.width).put("bottom", face.y + face.height));
                if (landmarks) json.put("landmark", landmarks(gray, face));
                faces.put(json);
            }
            return new JSONObject().put("face", faces).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            gray.release();
        }
    }

    private JSONObject landmarks(Mat gray, Rect face) throws JSONException {
        double x = face.x, y = face.y, w = face.width, h = face.height;
        // eye centres and half widths: face proportions unless the eye cascade finds both eyes
        double[] eyes = {x + 0.3 * w, y + 0.38 * h, 0.09 * w, x + 0.7 * w, y + 0.38 * h, 0.09 * w};
        Mat upper = gray.submat(new Rect(face.x, face.y, face.width, face.height / 2));
        MatOfRect found = new MatOfRect();
        eyeCascade.detectMultiScale(upper, found, 1.1, 3, 0, new Size(w / 8, w / 8), new Size(w / 2, w / 2));
        Rect[] candidates = found.toArray();
        if (candidates.length >= 2) {
            Arrays.sort(candidates, Comparator.comparingDouble((Rect r) -> -r.area()));
            Rect a = candidates[0], b = candidates[1];
            if (a.x > b.x) { Rect t = a; a = b; b = t; }
            if (a.x + a.width <= b.x) {
                eyes = new double[]{x + a.x + a.width / 2.0, y + a.y + a.height / 2.0, a.width * 0.35,
                        x + b.x + b.width / 2.0, y + b.y + b.height / 2.0, b.width * 0.35};
            }
        }
        double cx = (eyes[0] + eyes[3]) / 2, eyeY = (eyes[1] + eyes[4]) / 2;
        JSONObject json = new JSONObject();
        String[] sides = {"left_eye", "right_eye"};
        for (int i = 0; i < 2; i++) {
            double ex = eyes[i * 3], ey = eyes[i * 3 + 1], half = eyes[i * 3 + 2];
            put(json, sides[i] + "_center", ex, ey);
            put(json, sides[i] + "_left_corner", ex - half, ey);
            put(json, sides[i] + "_right_corner", ex + half, ey);
        }
        double mouthY = eyeY + 0.40 * h;
        put(json, "mouth_middle", cx, mouthY);
        put(json, "mouth_left_corner", cx - 0.19 * w, mouthY);
        put(json, "mouth_right_corner", cx + 0.19 * w, mouthY);
        put(json, "mouth_upper_lip_top", cx, mouthY - 0.06 * h);
        put(json, "mouth_lower_lip_bottom", cx, mouthY + 0.06 * h);
        put(json, "nose_top", cx, eyeY + 0.25 * h);
        return json;
    }

    private static void put(JSONObject json, String name, double x, double y) throws JSONException {
        json.put(name, new JSONObject().put("x", (int) Math.round(x)).put("y", (int) Math.round(y)));
    }
}
