/*
 * Robolectric tests drive the video worker of the shared ImageProcessorEntry singleton. Each test
 * installs a pass-through AVC encoder, calls setup with the application and registers a listener
 * that receives the output path when a job ends. It then calls processImage with a photo and four
 * of the face points. The first test checks where the file goes, both with an output file set and
 * with none. The second holds the worker's executor busy so two jobs queue, then checks that each
 * job keeps its own photo. Both tests release the entry in finally because the next test reuses
 * the same instance.
 */
package com.dev.ly.oldboothvideolib;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Environment;

import com.zb.detector.DetectorTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /** The host's encoder: hands each frame on as it is. */
    public static void installEncoder() {
        // Input and output buffers both hold FRAME_BYTES, and each input is copied to the output
        // unchanged. A written video's length is therefore its frame count times FRAME_BYTES, and
        // the length assertions rely on this.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> out.put(in)));
    }

    /**
     * One 512x512 frame in YUV 4:2:0 has a full-size luma plane plus chroma at a quarter size per
     * plane: 262144 × 1.5 = 393216 bytes.
     */
    public static final int FRAME_BYTES = 512 * 512 * 3 / 2;

    @Test
    public void workerAgesTheFaceAndWritesTheVideoWhereItIsTold() throws Exception {
        installEncoder();
        ImageProcessorEntry entry = ImageProcessorEntry.instance;
        entry.setup(RuntimeEnvironment.getApplication());
        // Two slots cover the two jobs. add throws on a full queue, and poll returns null once its
        // timeout passes.
        BlockingQueue<String> processed = new ArrayBlockingQueue<>(2);
        entry.setProcessListener(processed::add);
        entry.setAges(80);
        Bitmap photo = DetectorTest.photo("astronaut.png");
        File output = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "current.mp4");
        try {
            entry.setOutPutFile(output);
            entry.processImage(photo, AgingTest.FACE[0], AgingTest.FACE[1], AgingTest.FACE[4], AgingTest.FACE[7]);
            assertEquals(output.getPath(), processed.poll(60, TimeUnit.SECONDS));
            // At 90 frames of 393216 bytes each, the file holds 35389440 bytes.
            assertEquals(90L * FRAME_BYTES, output.length());

            // With no output file set, the worker picks its own path under the public Movies
            // folder. Only that folder and a non-empty file are checked.
            entry.setOutPutFile(null);
            entry.processImage(photo, AgingTest.FACE[0], AgingTest.FACE[1], AgingTest.FACE[4], AgingTest.FACE[7]);
            File movie = new File(processed.poll(60, TimeUnit.SECONDS));
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Odify_Camera"),
                    movie.getParentFile());
            assertTrue(movie.length() > 0);
        } finally {
            // The entry is released even when an assertion fails, so the singleton's worker does
            // not carry over into the next test.
            entry.release();
        }
    }

    @Test
    public void aSecondCallWhileTheFirstWaitsLeavesTheFirstJobItsOwnPhoto() throws Exception {
        installEncoder();
        ImageProcessorEntry entry = ImageProcessorEntry.instance;
        entry.setup(RuntimeEnvironment.getApplication());
        File output = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "current.mp4");
        // Vector because the listener appends on the worker thread while this thread reads the
        // size.
        List<Long> lengths = new Vector<>();
        // read on the worker as each job ends, before the next one starts
        entry.setProcessListener(path -> lengths.add(new File(path).length()));
        entry.setOutPutFile(output);
        CountDownLatch busy = new CountDownLatch(1);
        // The blocker occupies the entry's executor until busy counts down, so both processImage
        // calls are made before the worker starts either job.
        entry.executorService.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // Runnable cannot throw a checked exception, so the interrupt is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        try {
            Bitmap photo = DetectorTest.photo("astronaut.png");
            PointF[] half = new PointF[AgingTest.FACE.length];
            // Landmarks are halved so they match the photo scaled to 256x256 in the second call.
            for (int i = 0; i < half.length; i++) half[i] = new PointF(AgingTest.FACE[i].x / 2, AgingTest.FACE[i].y / 2);
            entry.processImage(photo, AgingTest.FACE[0], AgingTest.FACE[1], AgingTest.FACE[4], AgingTest.FACE[7]);
            entry.processImage(Bitmap.createScaledBitmap(photo, 256, 256, true), half[0], half[1], half[4], half[7]);
            busy.countDown();
            // Polls every 100 ms for up to 60 s until both jobs have reported.
            for (int i = 0; i < 600 && lengths.size() < 2; i++) Thread.sleep(100);
            // Halving both sides quarters each frame: 35389440 / 4 = 8847360 bytes. If the second
            // call had replaced the first job's photo, both lengths would be the quarter size.
            assertEquals(List.of(90L * FRAME_BYTES, 90L * FRAME_BYTES / 4), lengths);
        } finally {
            // Counting down again frees the blocker if a step threw before the first countDown.
            // Counting down a latch already at zero has no effect.
            busy.countDown();
            entry.release();
        }
    }
}
