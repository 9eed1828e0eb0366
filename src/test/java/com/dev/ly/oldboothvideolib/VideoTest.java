package com.dev.ly.oldboothvideolib;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.Environment;

import com.zb.detector.DetectorTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /** The host's encoder: hands each frame on as it is. */
    public static void installEncoder() {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> out.put(in)));
    }

    public static final int FRAME_BYTES = 512 * 512 * 3 / 2;

    @Test
    public void workerAgesTheFaceAndWritesTheVideoWhereItIsTold() throws Exception {
        installEncoder();
        ImageProcessorEntry entry = ImageProcessorEntry.instance;
        entry.setup(RuntimeEnvironment.getApplication());
        BlockingQueue<String> processed = new ArrayBlockingQueue<>(2);
        entry.setProcessListener(processed::add);
        entry.setAges(80);
        Bitmap photo = DetectorTest.photo("astronaut.png");
        File output = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "current.mp4");
        try {
            entry.setOutPutFile(output);
            entry.processImage(photo, AgingTest.FACE[0], AgingTest.FACE[1], AgingTest.FACE[4], AgingTest.FACE[7]);
            assertEquals(output.getPath(), processed.poll(60, TimeUnit.SECONDS));
            assertEquals(90L * FRAME_BYTES, output.length());

            entry.setOutPutFile(null);
            entry.processImage(photo, AgingTest.FACE[0], AgingTest.FACE[1], AgingTest.FACE[4], AgingTest.FACE[7]);
            File movie = new File(processed.poll(60, TimeUnit.SECONDS));
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Odify_Camera"),
                    movie.getParentFile());
            assertTrue(movie.length() > 0);
        } finally {
            entry.release();
        }
    }
}
