/*
 * Draws a white bar whose width is the fraction returned by a ProgressProvider. A background
 * thread polls the provider about every 30 ms, stores the value in progress and posts invalidate
 * to the main looper, and onDraw reads it. With no provider the bar is empty. Attaching clears the
 * detached flag and starts polling; detaching sets it, which ends the polling loop.
 */
package com.zb.facechanger.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class HorizontalProgressBar extends View {

	private Paint paint = new Paint();
	private float progress = 0.0f;
	private RectF progressRect = new RectF();

	private ProgressProvider progressProvider;
	private Handler handler = new Handler(Looper.getMainLooper());

	private boolean threadStarted = false;
	private boolean detached = false;

	/**
	 * Posted from the polling thread so that invalidate runs on the main thread.
	 */
	private Runnable invalidateTask = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};

	public HorizontalProgressBar(Context context) {
		super(context);
		startProgressThread();
	}

	public HorizontalProgressBar(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		startProgressThread();
	}

	private void startProgressThread()
	{
		// The constructors and each attach call this, and the flag, cleared at detach, keeps it to
		// one polling thread at a time.
		if (!threadStarted)
		{
			threadStarted = true;
			paint.setColor(Color.WHITE);

			new Thread(new Runnable() {
				@Override
				public void run() {

					while (!detached) {
						if (progressProvider == null)
						{
							progress = 0.0f;
						}else{
							progress = progressProvider.getProgress();
						}
						handler.post(invalidateTask);
						try {
							// A 30 ms pause between samples gives roughly 33 redraw requests per
							// second.
							Thread.sleep(30);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Values above 1 are capped so the bar never exceeds the view; progress 0.25 on a 400 px
		// wide view fills 0 to 100 px.
		if (progress >= 1.0f)
			progress = 1.0f;

		progressRect.set(0, 0, getWidth() * progress, getHeight());

		canvas.drawRect(progressRect, paint);
	}

	public void setProgressProvider(ProgressProvider progressProvider)
	{
		this.progressProvider = progressProvider;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Cleared before startProgressThread, or the new thread's loop would exit on its first
		// check.
		detached = false;
		startProgressThread();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		detached = true;
		// Resetting threadStarted lets the next attach start a fresh thread; the running loop
		// leaves when it next sees detached set.
		threadStarted = false;
	}


	/**
	 * getProgress is called on the polling thread; 0 draws nothing and 1 or more fills the width.
	 */
	public interface ProgressProvider
	{
		float getProgress();
	}
}
