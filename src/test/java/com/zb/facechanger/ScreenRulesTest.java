/*
 * Checks, under Robolectric, the app's screen rules. GeometryUtils picks and crops to the largest
 * size built from whole multiples of one of several aspect ratios. BitmapLoader samples a large
 * file down by halving and turns it by its EXIF orientation. SimpleSurfaceView draws its queued
 * frames in batches. The frame tests attach the view to HostSurface with a given surface size and
 * a list that the test reads as the locked dirty rectangles. They then wait with
 * AlbumTest.waitUntil until the queue is empty and stop rendering before comparing.
 */
package com.zb.facechanger;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.view.SurfaceHolder;

import com.zb.facechanger.util.BitmapLoader;
import com.zb.facechanger.util.GeometryUtils;
import com.zb.facechanger.widget.SimpleSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

    @Test
    public void bestFitSizePicksTheLargestFittingRatioInWholeMultiples() {
        // Areas for 1000x700: 1:1 gives 700x700 = 490000. 4:3 takes min(1000/4, 700/3) = 233 whole
        // units, so 932x699 = 651468. 16:9 takes min(62, 77) = 62 units, so 992x558 = 553536. 4:3
        // wins.
        Point[] ratios = {new Point(1, 1), new Point(4, 3), new Point(16, 9)};
        assertEquals(new Point(932, 699), GeometryUtils.bestFitSize(1000, 700, ratios));
        // For 1700x950: 1:1 gives 902500. 4:3 gives 316 units, so 1264x948 = 1198272. 16:9 gives
        // min(106, 105) = 105 units, so 1680x945 = 1587600. The wide ratio wins here.
        assertEquals(new Point(1680, 945), GeometryUtils.bestFitSize(1700, 950, ratios));
        // a tie keeps the earlier ratio
        assertEquals(new Point(4, 4), GeometryUtils.bestFitSize(4, 4, new Point(1, 1), new Point(2, 2)));
        // cropToSize makes the same choice from the bitmap's own size, so the 1000x700 bitmap
        // comes back 932x699.
        Bitmap cropped = GeometryUtils.cropToSize(Bitmap.createBitmap(1000, 700, Bitmap.Config.ARGB_8888), ratios);
        assertEquals(932, cropped.getWidth());
        assertEquals(699, cropped.getHeight());
    }

    @Test
    public void loaderHalvesUntilTheImageFitsAndTurnsItByItsExif() throws Exception {
        Bitmap photo = Bitmap.createBitmap(1000, 400, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Halving 1000x400 gives 500x200 at sample 2, still over 300, then 250x100 at sample 4,
        // the first within the limit; the passed options carry out the chosen sample size.
        Bitmap loaded = BitmapLoader.decodeSampled(file.getPath(), 300, options);
        assertEquals(4, options.inSampleSize);
        assertEquals(250, loaded.getWidth());
        assertEquals(100, loaded.getHeight());

        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_270);
        exif.saveAttributes();
        assertEquals(270, BitmapLoader.readExifRotation(file.getPath()));
        // The test expects a limit of 0 to load at full size and null options to be accepted; the
        // 1000x400 image then comes back turned a quarter, to 400x1000, by its EXIF rotation.
        loaded = BitmapLoader.decodeSampled(file.getPath(), 0, null);
        assertEquals(400, loaded.getWidth());
        assertEquals(1000, loaded.getHeight());
    }

    /**
     * Builds a frame that reports the given dirty rectangle, returns alone from computeDirtyRect
     * and records its name when drawn; the list is a synchronized Vector because drawing is waited
     * for, not called by the test.
     */
    private static SimpleSurfaceView.Frame frame(Rect dirty, boolean alone, List<String> drawn, String name) {
        return new SimpleSurfaceView.Frame() {
            public void recycle() {
            }

            public void draw(Canvas canvas, int surfaceWidth, int surfaceHeight) {
                drawn.add(name);
            }

            public boolean computeDirtyRect(Rect rect, int surfaceWidth, int surfaceHeight) {
                rect.set(dirty);
                return alone;
            }
        };
    }

    @Test
    public void framesAreDrawnInBatchesUntilOneAsksToBeAlone() throws Exception {
        SimpleSurfaceView view = new SimpleSurfaceView(RuntimeEnvironment.getApplication());
        List<String> drawn = new Vector<>();
        view.addFrame(frame(new Rect(0, 0, 10, 10), true, drawn, "a"));
        view.addFrame(frame(new Rect(20, 20, 30, 30), false, drawn, "b"));
        view.addFrame(frame(new Rect(40, 0, 50, 10), true, drawn, "c"));
        List<Rect> locked = new Vector<>();
        // Frame a returns true but comes first, so it opens the batch; b joins it, and one lock
        // covers their union, (0,0)-(30,30). Frame c returns true and is kept out of that batch,
        // so it is locked alone with its own rectangle.
        HostSurface.attach(view, 100, 100, locked);
        AlbumTest.waitUntil(() -> !view.hasFrames());
        view.stopRendering();
        assertEquals(List.of("a", "b", "c"), drawn);
        assertEquals(List.of(new Rect(0, 0, 30, 30), new Rect(40, 0, 50, 10)), locked);
    }

    @Test
    public void framesWaitWhileTheSurfaceGivesNoCanvas() throws Exception {
        SimpleSurfaceView view = new SimpleSurfaceView(RuntimeEnvironment.getApplication());
        HostSurface.attach(view, 100, 100, new Vector<>());
        // Keeps the holder that gives canvases so it can be put back once the frame has been seen
        // waiting.
        ShadowSurfaceView shadow = Shadow.extract(view);
        SurfaceHolder host = shadow.getFakeSurfaceHolder();
        // the surface is gone: its holder gives no canvas
        ReflectionHelpers.setField(shadow, "fakeSurfaceHolder", new ShadowSurfaceView.FakeSurfaceHolder());
        List<String> drawn = new Vector<>();
        view.addFrame(frame(new Rect(0, 0, 10, 10), false, drawn, "a"));
        // Gives drawing time to be tried; the frame must stay queued, neither drawn nor dropped,
        // which the later draw of a confirms.
        Thread.sleep(100);
        assertEquals(List.of(), drawn);
        ReflectionHelpers.setField(shadow, "fakeSurfaceHolder", host);
        AlbumTest.waitUntil(() -> !view.hasFrames());
        view.stopRendering();
        assertEquals(List.of("a"), drawn);
    }
}
