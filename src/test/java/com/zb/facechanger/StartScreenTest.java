/*
 * Drives the start screen under Robolectric by clicking its buttons by their text and reading the
 * intents the activity started. Album opens file selection when read-storage permission is held,
 * and otherwise asks for it and opens only on a grant. Camera starts a capture into a
 * file-provider uri. Resuming afterwards opens MainActivity with the photo's path only if a photo
 * was written and external storage is usable. It also checks that the banner ad loads and that the
 * Chinese locale shows its own info image.
 */
package com.zb.facechanger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zb.facechanger.file.SelectFileActivity;
import com.zb.facechanger.main.MainActivity;
import com.zb.facechanger.simple.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own activity, already
     * through create, start and resume.
     */
    private final ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
    private final StartActivity activity = controller.get();

    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        view.performClick();
    }

    /**
     * Searches depth first in child order and returns the first TextView, buttons included, whose
     * text equals the given one ignoring case; returns null when none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Robolectric removes each intent it returns, so null means nothing was started since the last
     * call.
     */
    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void albumOpensWithTheReadPermissionAndTheBannerLoads() {
        // The banner stub sets its background in a posted runnable, so the main looper must run
        // before the check.
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.findViewById(R.id.ad_view).getBackground());
        ImageView info = activity.findViewById(R.id.info_image);
        assertEquals(R.drawable.start_info_image, shadowOf(info.getDrawable()).getCreatedFromResId());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(activity.getWindow().getDecorView(), "Album");
        assertEquals(SelectFileActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void albumAsksForTheReadPermissionAndOpensOnlyWhenGranted() {
        click(activity.getWindow().getDecorView(), "Album");
        // Without the grant, Robolectric records the permission request as a started intent with
        // this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next().getAction());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, asked);

        // A denial starts nothing; a grant for the same request then opens the file screen.
        activity.onRequestPermissionsResult(1234, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(next());
        activity.onRequestPermissionsResult(1234, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(SelectFileActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseShowsItsOwnInfoImage() {
        ImageView info = activity.findViewById(R.id.info_image);
        assertEquals(R.drawable.start_info_image_cn, shadowOf(info.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cameraOpensTheMainScreenWithThePhotoOnlyWhenOneWasWritten() throws Exception {
        click(activity.getWindow().getDecorView(), "Camera");
        assertNotNull(next());
        // The first capture comes back without a photo file, so resuming starts nothing.
        controller.pause().resume();
        assertNull(next());

        click(activity.getWindow().getDecorView(), "Camera");
        Intent capture = next();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zb.facechanger.provider", output.getAuthority());
        // The provider's share path maps to the Share folder in the app's external files
        // directory, which is where the test writes the photo.
        assertEquals("/share/take_photo.jpg", output.getPath());
        // the host's camera app writes the photo where the uri points
        File photo = new File(activity.getExternalFilesDir(null), "Share/take_photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A photo now exists, so resuming opens MainActivity with the photo's path as a string
        // extra.
        controller.pause().resume();
        Intent main = next();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(photo.getPath(), main.getStringExtra(""));
    }

    @Test
    public void cameraWithoutExternalStorageOpensNothingOnReturn() {
        // With external storage in an unknown state, the click still starts an intent, but the
        // return opens nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        click(activity.getWindow().getDecorView(), "Camera");
        assertNotNull(next());
        controller.pause().resume();
        assertNull(next());
    }
}
