/*
 * Robolectric tests of the aging pipeline: OdifyProcessor's warp points and its output on a sample
 * photo, the thin-plate spline solver on a known shift, and the JPEG that saveFile writes. The
 * processor and saveFile tests set ImageProcessorEntry.androidContext, and forgetContext clears it
 * after every test so no context carries over. Each processor goes through init and setAges before
 * use and release after.
 */
package com.dev.ly.oldboothvideolib;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.zb.detector.DetectorTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AgingTest {

    /** The astronaut's eyes, mouth corners, mouth, face sides, chin and forehead. */
    static final PointF[] FACE = {new PointF(200, 100), new PointF(246, 103), new PointF(205, 143),
            new PointF(241, 143), new PointF(223, 143), new PointF(177, 99), new PointF(269, 105),
            new PointF(223, 172), new PointF(223, 31)};

    @After
    public void forgetContext() {
        ImageProcessorEntry.androidContext = null;
    }

    /**
     * The context must be set before init; the assert checks that setAges keeps the age exactly.
     */
    private static OdifyProcessor processor(float ages) {
        ImageProcessorEntry.androidContext = RuntimeEnvironment.getApplication();
        OdifyProcessor processor = new OdifyProcessor();
        processor.init();
        processor.setAges(ages);
        assertEquals(ages, processor.getAges(), 0);
        return processor;
    }

    /**
     * Sums the absolute differences of blue, green and red over a size by size square from (x, y),
     * with alpha skipped because the shift stops at 24. For example, pixels 0xff102030 and
     * 0xff112233 give 3 + 2 + 1 = 6, and 0 means the square is unchanged.
     */
    private static long difference(Bitmap a, Bitmap b, int x, int y, int size) {
        long sum = 0;
        for (int i = x; i < x + size; i++) {
            for (int j = y; j < y + size; j++) {
                int p = a.getPixel(i, j), q = b.getPixel(i, j);
                for (int shift = 0; shift < 24; shift += 8) sum += Math.abs((p >> shift & 0xff) - (q >> shift & 0xff));
            }
        }
        return sum;
    }

    private static Bitmap age(Bitmap photo, float ages) {
        // A fresh processor for each age, released as soon as the image is made.
        OdifyProcessor processor = processor(ages);
        Bitmap aged = processor.processImage(photo, FACE[0], FACE[1], FACE[2], FACE[3], FACE[4], FACE[5], FACE[6], FACE[7], FACE[8]);
        processor.release();
        return aged;
    }

    @Test
    public void agingChangesTheFaceMoreWithAgeAndNothingFarOutside() {
        OdifyProcessor processor = processor(80);
        processor.processImageSize(new PointF(512, 512), FACE[0], FACE[1], FACE[2], FACE[3], FACE[4], FACE[5], FACE[6], FACE[7], FACE[8]);
        assertTrue(processor.sourcePoints.size() >= 41);
        assertEquals(processor.sourcePoints.size(), processor.targetPoints.size());
        // Points 0 to 18 must come out unmoved, while points 19 to 40 must move, and none of them
        // upward.
        assertEquals(processor.sourcePoints.subList(0, 19), processor.targetPoints.subList(0, 19));
        // the lower face sags
        for (int i = 19; i < 41; i++) {
            assertTrue(processor.targetPoints.get(i).y >= processor.sourcePoints.get(i).y);
        }
        assertNotEquals(processor.sourcePoints.subList(19, 41), processor.targetPoints.subList(19, 41));
        processor.release();

        Bitmap photo = DetectorTest.photo("astronaut.png");
        Bitmap younger = age(photo, 40), older = age(photo, 90);
        assertEquals(photo.getWidth(), older.getWidth());
        // The 10 by 10 square at (205, 115) lies between the eyes and the mouth of FACE, so it
        // must change at age 40 and change more at age 90.
        long cheekYounger = difference(photo, younger, 205, 115, 10), cheekOlder = difference(photo, older, 205, 115, 10);
        assertTrue(cheekYounger > 0);
        assertTrue(cheekOlder > cheekYounger);
        // The 100 by 100 squares at the corners (0, 0) and (400, 400) lie far from every FACE
        // point, so they must not change at all.
        assertEquals(0, difference(photo, older, 0, 0, 100));
        assertEquals(0, difference(photo, older, 400, 400, 100));
    }

    @Test
    public void tpsSolvesAKnownWarpAndRefusesUnequalLists() {
        assertTrue(ImageProcessorEntry.checkDependences());
        ArrayList<PointF> source = new ArrayList<>(), target = new ArrayList<>();
        for (float[] p : new float[][]{{10, 10}, {90, 10}, {50, 50}, {10, 90}, {90, 90}}) {
            target.add(new PointF(p[0], p[1]));
            source.add(new PointF(p[0] + 10, p[1] + 5));
        }
        // The solution holds width and height, then two weights per point, then three affine
        // pairs: 2 + 2 * (5 + 3) = 18 slots.
        float[] solution = new float[2 + 2 * (5 + 3)];
        solution[0] = solution[1] = 100;
        assertTrue(WarpService.defaultService.tpsTransformSourceLandmarks(source, target, solution));
        // a pure shift: no bending weights, offset (0.1, 0.05) and the identity's columns
        float[] expected = new float[2 + 2 * (5 + 3)];
        expected[0] = expected[1] = 100;
        System.arraycopy(new float[]{0.1f, 0.05f, 1, 0, 0, 1}, 0, expected, 12, 6);
        assertArrayEquals(expected, solution, 1e-4f);

        // With 4 source points against 5 targets, the solver must return false.
        source.remove(0);
        assertFalse(WarpService.defaultService.tpsTransformSourceLandmarks(source, target, solution));
    }

    /** saveFile wraps the address in a second Mat: this one is kept, so that the Mat is freed once. */
    private static Mat red;

    @Test
    public void saveFileWritesAJpegOfAMat() {
        ImageProcessorEntry.androidContext = RuntimeEnvironment.getApplication();
        // Scalar(0, 0, 255) is red in BGR order. JPEG may move a value by one, so red may read 254
        // or 255 and blue must stay below 2.
        red = new Mat(8, 8, CvType.CV_8UC3, new Scalar(0, 0, 255));
        ImageProcessorEntry.saveFile(red.nativeObj, "red.jpg");
        Bitmap saved = BitmapFactory.decodeFile(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "red.jpg").getPath());
        assertTrue(Arrays.asList(0xfe, 0xff).contains(saved.getPixel(4, 4) >> 16 & 0xff));
        assertTrue((saved.getPixel(4, 4) & 0xff) < 2);
    }
}
