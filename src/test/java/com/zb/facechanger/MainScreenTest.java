/*
 * Robolectric tests for MainActivity and its MainSurfaceView. open starts the activity with a
 * photo path under the empty-string extra key, as the album does, and waits for the surface view
 * to be added. It attaches a HostSurface bitmap as the view's canvas, then waits until the center
 * button shows and the render thread has no frames left. touch drains frames the same way after
 * each event. The tests check cropping to a ratio, default and detected markers, dragging with the
 * magnifier and EXIF rotation. They also cover the aging video's play, ad, permission and save
 * steps. close tears down the controller that open sets, so each test must call open.
 */
package com.zb.facechanger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dev.ly.oldboothvideolib.VideoTest;
import com.google.android.gms.ads.InterstitialAd;
import com.zb.detector.DetectorTest;
import com.zb.facechanger.main.MainActivity;
import com.zb.facechanger.main.MainSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Set by open and used by close.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainSurfaceView surface;
    /** What the surface shows: the canvas that the host gives it. */
    private Bitmap screen;

    @After
    public void close() {
        // Takes the activity through the rest of its lifecycle after each test.
        controller.pause().stop().destroy();
    }

    /** Opens the main screen on a photo of the test resources, as the album does. */
    private void open(String photo) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), photo);
        try (InputStream in = getClass().getResourceAsStream("/" + photo)) {
            // Replaces any copy a previous test left in the cache.
            Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        open(file);
    }

    private void open(File file) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("", file.getPath())).setup();
        activity = controller.get();
        ViewGroup container = activity.findViewById(R.id.surface_view_container);
        // The surface view is added after setup, so its container starts empty.
        AlbumTest.waitUntil(() -> container.getChildCount() > 0);
        surface = (MainSurfaceView) container.getChildAt(0);
        ViewGroup.LayoutParams size = surface.getLayoutParams();
        // The host bitmap is sized to the view's layout params, so screen pixels line up with view
        // coordinates.
        screen = HostSurface.attach(surface, size.width, size.height, new java.util.Vector<>());
        View center = activity.findViewById(R.id.center_button);
        AlbumTest.waitUntil(() -> center.getVisibility() == View.VISIBLE);
        // Once no frames are queued, screen shows the latest drawing.
        AlbumTest.waitUntil(() -> !surface.hasFrames());
    }

    private static void assertNear(PointF expected, PointF actual, float within) {
        // Passes when the Euclidean distance is within the tolerance.
        assertTrue(expected + " ~ " + actual, Math.hypot(expected.x - actual.x, expected.y - actual.y) <= within);
    }

    /** A touch, then time for the render thread to draw the frames it queued. */
    private boolean touch(int action, float x, float y) throws InterruptedException {
        // The event has down time 0 and no meta state. Whether the view handled it is returned.
        boolean handled = surface.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        AlbumTest.waitUntil(() -> !surface.hasFrames());
        return handled;
    }

    @Test
    public void photoIsCroppedToTheBestRatioAndShowsDefaultMarkersWithoutAFace() throws Exception {
        open("fruits.jpg");
        // 512x480 fits 1:1 best
        assertEquals(480, surface.getBitmap().getWidth());
        assertEquals(480, surface.getBitmap().getHeight());
        ViewGroup container = activity.findViewById(R.id.surface_view_container);
        // The view's side is the container's shorter side.
        assertEquals(Math.min(container.getWidth(), container.getHeight()), surface.getLayoutParams().width);
        assertEquals(surface.getLayoutParams().width, surface.getLayoutParams().height);

        assertEquals(activity.getString(R.string.no_face_detected), ShadowToast.getTextOfLatestToast());
        // Default markers sit at fixed fractions of the 480-pixel bitmap: 120 = 480/4 for the eye,
        // and 240 = 480/2, 360 = 480·3/4 for the jaw.
        assertNear(new PointF(120, 120), surface.getFinalLeftEyePosition(), 2);
        assertNear(new PointF(240, 360), surface.getFinalJawPosition(), 2);
    }

    @Test
    public void markersSitOnTheFaceAndFollowTheFinger() throws Exception {
        open("astronaut.png");
        assertNull(ShadowToast.getTextOfLatestToast());
        // Marker positions are in bitmap pixels, each with its own tolerance.
        assertNear(new PointF(200, 100), surface.getFinalLeftEyePosition(), 6);
        assertNear(new PointF(246, 103), surface.getFinalRightEyePosition(), 6);
        assertNear(new PointF(223, 142), surface.getFinalMouthPosition(), 8);
        assertNear(new PointF(223, 165), surface.getFinalJawPosition(), 12);
        // Saves the drawn screen under target/screens for inspection.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/main-markers.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Bitmap-to-view factor for a photo shown 512 wide: for example, a 1024-pixel view gives a
        // scale of 2.
        float scale = (float) surface.getLayoutParams().width / 512;
        PointF eye = surface.getFinalLeftEyePosition();
        // A touch at the corner, away from every marker, is not handled.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 5, 5));
        assertTrue(touch(MotionEvent.ACTION_DOWN, eye.x * scale, eye.y * scale));
        assertTrue(touch(MotionEvent.ACTION_MOVE, (eye.x - 40) * scale, (eye.y + 60) * scale));
        // The marker follows the move in bitmap coordinates, within 3 pixels.
        assertNear(new PointF(eye.x - 40, eye.y + 60), surface.getFinalLeftEyePosition(), 3);
        // the magnifier shows the photo under the finger above it, unfiltered
        int x = (int) ((eye.x - 40) * scale), y = (int) ((eye.y + 60) * scale);
        float density = activity.getResources().getDisplayMetrics().density;
        // Reads the screen 80 dp above the finger, where the magnifier draws. It must equal the
        // bitmap pixel under the finger, mapped back by dividing by scale.
        int shown = screen.getPixel(x, (int) (y - 80 * density));
        assertEquals(surface.getBitmap().getPixel((int) (x / scale), (int) (y / scale)), shown);
        assertTrue(touch(MotionEvent.ACTION_UP, x, y));
    }

    @Test
    public void photoStoredSidewaysShowsUprightOnTheViewsRatioWithTheMarkersOnTheFace() throws Exception {
        // the astronaut cut to 400x512, stored turned back a quarter; its EXIF turns it upright
        Bitmap upright = Bitmap.createBitmap(DetectorTest.photo("astronaut.png"), 56, 0, 400, 512);
        Matrix back = new Matrix();
        // Rotating by −90 stores the photo sideways.
        back.setRotate(-90);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sideways.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(upright, 0, 0, 400, 512, back, false).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // ROTATE_90 tells the decoder to turn it back upright.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        open(file);
        Bitmap shown = surface.getBitmap();
        ViewGroup.LayoutParams size = surface.getLayoutParams();
        // The shown bitmap's ratio equals the view's, within 0.01.
        assertEquals((float) shown.getWidth() / shown.getHeight(), (float) size.width / size.height, 0.01f);
        // 400x500 cropped from the middle: the left eye moves from (200, 100) to (144, 94)
        assertNear(new PointF(144, 94), surface.getFinalLeftEyePosition(), 8);
    }

    @Test
    public void agedVideoPlaysThenIsSavedOnceWithTheWritePermission() throws Exception {
        // With the pass-through encoder, the video length is 90 × FRAME_BYTES.
        VideoTest.installEncoder();
        // Receives the row that saving the video inserts.
        MediaHost media = MediaHost.install();
        File video = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Video/current.mp4");
        // the host's player knows the length of the video the app makes
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        open("astronaut.png");
        ImageView center = activity.findViewById(R.id.center_button);
        View progress = activity.findViewById(R.id.progress_bar_container), play = activity.findViewById(R.id.play_button);

        // While aging runs, the spinner shows and the center button is hidden.
        center.performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, center.getVisibility());
        AlbumTest.waitUntil(() -> center.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, progress.getVisibility());
        // After the video is made, the center button shows the download icon.
        assertEquals(R.drawable.download, shadowOf(center.getDrawable()).getCreatedFromResId());
        assertEquals(90L * VideoTest.FRAME_BYTES, video.length());

        AlbumTest.waitUntil(() -> surface.isPlaying());
        // Advancing 1500 of 3000 ms puts playback halfway.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(0.5f, surface.getPlayerProgress(), 0.05f);
        // Reads the progress bar's private float field "progress".
        AlbumTest.waitUntil(() -> (float) ReflectionHelpers.getField(activity.findViewById(R.id.progress_bar), "progress") > 0);
        // The first tap shows the play button and puts progress at 0.
        surface.performClick();
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(0, surface.getPlayerProgress(), 0);
        surface.performClick();
        // The second tap hides the play button. After 2000 more ms the 3000 ms video has ended and
        // the button shows again.
        assertEquals(View.INVISIBLE, play.getVisibility());
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, play.getVisibility());
        // completion showed the interstitial, which is loaded again a second after it closed
        InterstitialAd ad = ReflectionHelpers.getField(activity, "interstitialAd");
        assertFalse(ad.isLoaded());
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(ad.isLoaded());

        center.performClick();
        // Without the write permission, the click starts a permission request.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ShadowToast.reset();
        // A denial toasts nothing, while a grant saves and shows video_saved.
        activity.onRequestPermissionsResult(1254, write, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1254, write, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.video_saved), ShadowToast.getTextOfLatestToast());
        // With the permission held, a click saves directly. The count since reset is the grant's
        // toast plus this one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(write);
        center.performClick();
        assertEquals(2, ShadowToast.shownToastCount());

        try (Cursor saved = media.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, null, null, null)) {
            // Two saves leave a single media row.
            assertEquals(1, saved.getCount());
            saved.moveToFirst();
            File copy = new File(saved.getString(0));
            // The copy sits in a folder named FaceChanger and matches the made video's length.
            assertEquals("FaceChanger", copy.getParentFile().getName());
            assertEquals(video.length(), copy.length());
        }

        // a view taken off the screen lets its player go
        MediaPlayer player = ReflectionHelpers.getField(surface, "mediaPlayer");
        ((ViewGroup) surface.getParent()).removeView(surface);
        // END is the shadow player's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
