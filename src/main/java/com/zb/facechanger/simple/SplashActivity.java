/*
 * Shows a splash screen, asks BaseActivity for an interstitial ad and then opens StartActivity. It
 * moves on either when the ad closes or after 5 seconds if no ad was shown by then.
 */
package com.zb.facechanger.simple;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.zb.facechanger.R;
import com.zb.facechanger.base.BaseActivity;

public class SplashActivity extends BaseActivity {

	private boolean adShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTranslucentStatus();

		setContentView(R.layout.activity_splash);

		String lang = getString(R.string.lang);
		// The background image is swapped only when the lang string resource is exactly cn.
		if(lang.equals("cn"))
		{
			((ImageView)findViewById(R.id.bg_image)).setImageResource(R.drawable.splash_cn);
		}

		loadInterstitialAd(true);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Once adShown is set, only onAdClosed moves on, so StartActivity is not opened
				// twice; isDestroyed skips the launch if the splash is already gone.
				if (!isDestroyed() && !adShown)
				{
					openStartActivity();
				}
			}
		}, 5 * 1000);
	}

	public void openStartActivity()
	{
		Intent intent = new Intent(this, StartActivity.class);
		startActivity(intent);
		// finish drops the splash from the back stack, so Back from StartActivity does not return
		// to it.
		finish();
	}

	@Override
	protected void onAdClosed() {
		super.onAdClosed();

		openStartActivity();
	}

	@Override
	protected void onAdShown() {
		super.onAdShown();

		adShown = true;
	}
}
