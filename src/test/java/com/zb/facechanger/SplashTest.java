/*
 * Checks the splash screen under Robolectric. Once it is set up, an analytics session is open.
 * Running the main looper lets the stubbed interstitial load, show and close, after which the
 * screen starts StartActivity and finishes. Under the Chinese locale it shows its own background
 * image.
 */
package com.zb.facechanger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.zb.facechanger.simple.SplashActivity;
import com.zb.facechanger.simple.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashShowsTheAdThenOpensTheStartScreenWhenItCloses() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // the application set analytics up, the resumed screen opened a session
        for (int i = 0; i < 100 && !FlurryAgent.isSessionActive(); i++) Thread.sleep(50);
        assertTrue(FlurryAgent.isSessionActive());
        // the interstitial loads, shows and closes on the main looper
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseSplashShowsItsOwnImage() {
        // Only created: the image is checked straight from the inflated layout.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        ImageView image = splash.findViewById(R.id.bg_image);
        assertEquals(R.drawable.splash_cn, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
