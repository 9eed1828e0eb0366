/*
 * Checks that GPUImageDisplay loads an image file in the background, turned by its EXIF
 * orientation and cropped to the size its renderer was last given. The test fakes an OpenGL ES 2
 * device, reports a 300x200 surface to the renderer and polls the display's current bitmap. It
 * then samples pixels on each side to confirm the turn.
 */
package jp.co.cyberagent.android.gpuimage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GPUImageDisplayTest {

    @Test
    public void fileIsSampledRotatedByItsExifAndCroppedToTheRenderersSize() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means OpenGL ES
        // 2.0; it is set before GPUImageDisplay is built.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        GPUImageDisplay gpuImage = new GPUImageDisplay(context);
        // the surface reports its size to the renderer
        GPUImageRenderer renderer = ReflectionHelpers.getField(gpuImage, "renderer");
        renderer.onSurfaceChanged(null, 300, 200);

        // stored 1600x3200, red above blue; EXIF turns it a quarter clockwise
        Bitmap photo = Bitmap.createBitmap(1600, 3200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.BLUE);
        // The clip limits the second fill to rows 0 to 1599, so only the upper half becomes red.
        canvas.clipRect(0, 0, 1600, 1600);
        canvas.drawColor(Color.RED);
        File file = new File(context.getCacheDir(), "turned.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();

        gpuImage.setImage(file);
        Bitmap loaded = null;
        // Polls up to 200 times at 50 ms each, about 10 s, running the main looper each time so a
        // posted result can arrive, until currentBitmap is set.
        for (int i = 0; i < 200 && loaded == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            loaded = ReflectionHelpers.getField(gpuImage, "currentBitmap");
        }
        // Turned, the image is 3200x1600; the test expects it scaled and cropped to exactly the
        // 300x200 the renderer was told.
        assertEquals(300, loaded.getWidth());
        assertEquals(200, loaded.getHeight());
        // turned: the red top is now on the right
        assertTrue((loaded.getPixel(280, 100) >> 16 & 0xff) > 200);
        // The low byte is the blue channel, so the former bottom half now sits on the left.
        assertTrue((loaded.getPixel(20, 100) & 0xff) > 200);
    }
}
