/*
 * Resolves the app's launcher activity, then builds each screen with the intent the one before it
 * started and saves a picture of it. Each next intent is read from the Robolectric shadow while
 * the main looper runs in 100 ms steps. The walk succeeds on reaching StartActivity. A screen that
 * starts nothing within about 10 s ends the loop, and the method then throws.
 */
package com.zb.facechanger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zb.facechanger.simple.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (mvn test -Dtest=Start): launches the app under Robolectric from its launcher intent,
 * as Android would, runs the main looper until the start screen shows, prints each screen it
 * reached and saves a PNG of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Restricting the launcher intent to the app's package makes the resolver return the app's
        // own launcher activity, whose class is then set on the intent.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(context, launcher.activityInfo.name);
        for (int screen = 1; intent != null; screen++) {
            // Each intent must name its component; asSubclass throws a ClassCastException if that
            // class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Building with the started intent hands its extras to the next screen, as a real
            // start would.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("screen " + screen + ": " + type.getSimpleName() + " -> " + save(activity, screen));
            if (type == StartActivity.class) return;
            intent = null;
            // Gives each screen up to 100 steps of 100 ms, about 10 s, to start its next screen.
            for (int waited = 0; intent == null && waited < 10000; waited += 100) {
                intent = shadowOf(activity).getNextStartedActivity();
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        }
        throw new AssertionError("the start screen did not show");
    }

    /**
     * Draws the decor view at its laid-out size, which must be non-zero for createBitmap, into a
     * PNG named by screen number and class, such as 2-StartActivity.png, under target/screens
     * relative to the working directory.
     */
    static File save(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
