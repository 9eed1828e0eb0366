/*
 * Robolectric tests for the detector package. They cover FaceDetector2 on photos from the test
 * resources, ImageUtils cropping and ARGB-to-YUV conversion, and FaceJsonParser on bad JSON. They
 * also cover FaceInfo's scale then translate and DetectNativeLib's gcd and YUV downscaling. photo
 * loads a classpath resource and is also used by the video and main-screen tests. A face's
 * rectangle is read by reflection from its field "position", because the tests have no getter for
 * it.
 */
package com.zb.detector;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import com.zb.detector.iflytek.FaceJsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DetectorTest {

    public static Bitmap photo(String name) {
        // The leading slash resolves the name from the classpath root, not from this class's
        // package.
        return BitmapFactory.decodeStream(DetectorTest.class.getResourceAsStream("/" + name));
    }

    private static void assertInside(Rect rect, Point point) {
        // The failure message shows both the point and the rectangle.
        assertTrue(point + " in " + rect, rect.contains(point.x, point.y));
    }

    @Test
    public void detectsTheFaceWithItsLandmarksAndNoneInAPhotoWithoutOne() {
        FaceDetector2 detector = FaceDetector2.create(RuntimeEnvironment.getApplication());
        FaceInfo[] faces = detector.detect(photo("astronaut.png"));
        assertEquals(1, faces.length);
        Rect face = ReflectionHelpers.getField(faces[0], "position");
        for (String name : new String[]{"left_eye_center", "right_eye_center", "mouth_middle",
                "mouth_left_corner", "mouth_right_corner"}) {
            assertInside(face, faces[0].getLandmark(name));
        }
        // In image coordinates the left eye has the smaller x.
        assertTrue(faces[0].getLandmark("left_eye_center").x < faces[0].getLandmark("right_eye_center").x);

        // A photo without a face gives an empty array, not null.
        assertEquals(0, detector.detect(photo("fruits.jpg")).length);
        // a face a twelfth of the photo's width
        FaceInfo[] small = detector.detect(photo("messi5.jpg"));
        assertEquals(1, small.length);
        Rect position = ReflectionHelpers.getField(small[0], "position");
        assertInside(position, small[0].getLandmark("left_eye_center"));
        assertInside(position, small[0].getLandmark("right_eye_center"));
    }

    @Test
    public void cropToAspectShiftsTheCropBackInsideNearAnEdge() {
        Bitmap source = Bitmap.createBitmap(1000, 700, Bitmap.Config.ARGB_8888);
        float[] cropInfo = new float[3];
        // The crop is centred on a point near the bottom-right corner, so a centred 4:3 box would
        // run past both edges.
        Bitmap cropped = ImageUtils.cropToAspect(source, 640, 480, new Point(990, 690), cropInfo);
        // 1000x700 at 4:3 crops 932x699, moved left and up to stay inside
        assertArrayEquals(new float[]{68, 1, 640f / 932}, cropInfo, 1e-6f);
        assertEquals(640, cropped.getWidth());
        assertEquals(480, cropped.getHeight());
    }

    @Test
    public void argbToYuv420WritesLumaThenInterleavedChroma() {
        byte[] yuv = ImageUtils.argbToYuv420(new int[]{Color.WHITE, Color.WHITE, Color.BLACK, Color.BLACK}, 2, 2);
        // Luma takes studio range, 235 for white and 16 for black. The 2x2 block shares one chroma
        // pair, which is neutral 128 for grey values, so the output is w·h·3/2 = 6 bytes.
        assertArrayEquals(new byte[]{(byte) 235, (byte) 235, 16, 16, (byte) 128, (byte) 128}, yuv);
        // red is read from bits 16-23, and NV21 puts V before U
        byte[] red = ImageUtils.argbToYuv420(new int[]{Color.RED, Color.RED, Color.RED, Color.RED}, 2, 2);
        // Pure red gives luma 82 at every pixel, then V 240 and U 90.
        assertArrayEquals(new byte[]{82, 82, 82, 82, (byte) 240, 90}, red);
    }

    @Test
    public void parserGivesNoFacesForMalformedOrIncompleteJson() throws Exception {
        // Truncated JSON and null input both give an empty array instead of throwing.
        assertEquals(0, FaceJsonParser.parseFaces("{\"face\": [").length);
        assertEquals(0, FaceJsonParser.parseFaces(null).length);
        String noLandmark = "{\"face\":[{\"position\":{\"left\":1,\"top\":2,\"right\":3,\"bottom\":4}}]}";
        // parseFaces drops a face without landmarks, while parseRects still returns its rectangle.
        // A top-level array gives no rectangles.
        assertEquals(0, FaceJsonParser.parseFaces(noLandmark).length);
        assertEquals(new Rect(1, 2, 3, 4), FaceJsonParser.parseRects(noLandmark)[0]);
        assertEquals(0, FaceJsonParser.parseRects("[]").length);
    }

    @Test
    public void faceInfoScalesThenTranslates() throws Exception {
        FaceInfo face = new FaceInfo(new JSONObject("{\"position\":{\"left\":10,\"top\":20,\"right\":31,\"bottom\":41},"
                + "\"landmark\":{\"nose_top\":{\"x\":15,\"y\":-25}}}"));
        face.scale(0.5f);
        face.translate(100, 200);
        // Landmark (15, −25) scaled by 0.5 is (7.5, −12.5), which becomes (7, −12), so fractions
        // drop toward zero. Adding (100, 200) then gives (107, 188).
        assertEquals(new Point(107, 188), face.getLandmark("nose_top"));
        // The rect (10, 20, 31, 41) halves to (5, 10, 15, 20), again dropping the .5 parts, and
        // shifts to (105, 210, 115, 220).
        assertEquals(new Rect(105, 210, 115, 220), ReflectionHelpers.getField(face, "position"));
    }

    @Test
    public void nativeGcdAndScaleYuv() {
        assertEquals(160, DetectNativeLib.gcd(640, 480));
        // A zero argument gives the other number.
        assertEquals(5, DetectNativeLib.gcd(0, 5));
        byte[] src = new byte[4 * 4 * 3 / 2];
        for (int i = 0; i < src.length; i++) src[i] = (byte) i;
        byte[] dst = new byte[2 * 2 * 3 / 2];
        // A 4x4 NV21 source, where bytes 0–15 are luma and the chroma starts at 16, is scaled to
        // width 2 in a 6-byte destination.
        DetectNativeLib.scaleYUV(src, 4, 4, dst, 2);
        // luma sampled every second pixel and row, then the first VU pair of the half-size plane
        assertArrayEquals(new byte[]{0, 2, 8, 10, 16, 17}, dst);
    }
}
