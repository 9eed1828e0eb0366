/*
 * SurfaceView that draws queued Frame objects on its own render thread. The thread starts once the
 * surface has a nonzero size and stops when the surface is destroyed or stopRendering is called.
 * Callers add frames under the frames lock. Each pass draws the optional background renderer and a
 * batch of frames into one locked canvas, recycles and dequeues them, runs tasks queued with
 * postTask, and then sleeps so that a pass takes about 16 ms. Pending tasks also run once after
 * the loop ends.
 */
package com.zb.facechanger.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zb.facechanger.util.GeometryUtils;

import java.util.ArrayList;
import java.util.List;

public class SimpleSurfaceView extends SurfaceView {

	private final List<Frame> frames = new ArrayList<>();
	private final List<Runnable> pendingTasks = new ArrayList<>();
	/**
	 * True while a render thread runs; clearing it ends the loop after the current pass.
	 */
	private boolean drawing = false;
	/**
	 * Surface size from surfaceChanged; zero until then, which keeps startRenderThread from
	 * starting.
	 */
	private Rect surfaceRect = new Rect();
	private FramePool framePool = new FramePool();
	/**
	 * Drawn first in each pass that has frames, under the batch, as a background.
	 */
	private Frame renderer;
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {

		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			surfaceRect.set(0, 0, width, height);
			// Every size change tries to start rendering; the drawing flag turns repeats into
			// no-ops while a thread runs.
			startRenderThread();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			drawing = false;
		}
	};

	public SimpleSurfaceView(Context context) {
		super(context);
		addSurfaceCallback();
	}

	public SimpleSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addSurfaceCallback();
	}

	private void addSurfaceCallback() {
		getHolder().addCallback(surfaceCallback);
	}

	protected void setup(Frame renderer)
	{
		this.renderer = renderer;
	}

	/**
	 * Queues a frame that draws nothing but marks the whole surface dirty, so the renderer
	 * background is redrawn full screen; the frame returns to the pool once drawn.
	 */
	public void enqueueFromPool()
	{
		addFrame(framePool.obtain());
	}

	public void addFrame(Frame frame)
	{
		synchronized (frames) {
			frames.add(frame);
		}
	}

	public boolean hasFrames()
	{
		return frames.size() > 0;
	}

	public void startRenderThread()
	{
		if (drawing || surfaceRect.right == 0 || surfaceRect.bottom == 0)
			return;
		drawing = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Rect dirty = new Rect();
				Rect rect = new Rect();
				while (drawing)
				{
					long startTime = System.currentTimeMillis();

					synchronized (frames) {
						if (frames.size() > 0)
						{
							// batch following frames into one pass until one asks to be drawn on its own
							int drawCount = 1;
							frames.get(0).computeDirtyRect(rect, surfaceRect.right, surfaceRect.bottom);
							dirty.set(rect);
							// Example: queue A, B, C where B's computeDirtyRect returns false and
							// C's returns true. A and B are drawn together with dirty set to the
							// union of their rects, and C waits for the next pass. The first
							// frame's return value is ignored.
							for (int i = 1; i < frames.size(); i++)
							{
								Frame frame = frames.get(i);
								if(frame.computeDirtyRect(rect, surfaceRect.right, surfaceRect.bottom))
									break;
								drawCount++;
								GeometryUtils.union(dirty, rect);
							}

							// Only the combined dirty area of the batch is locked. There is no canvas
							// once the surface is gone; the frames then stay queued.
							final Canvas canvas = getHolder().lockCanvas(dirty);
							if (canvas != null)
							{
								if(renderer != null)
									renderer.draw(canvas, surfaceRect.right, surfaceRect.bottom);

								for (int i = 0; i < drawCount; i++)
								{
									Frame frame = frames.get(i);
									frame.draw(canvas, surfaceRect.right, surfaceRect.bottom);
									// Recycled right after drawing; a pooled frame goes back to
									// the free list here, on the render thread.
									frame.recycle();
								}

								getHolder().unlockCanvasAndPost(canvas);
								// The batch is at the head of the list, so removing index 0
								// drawCount times drops exactly those frames; frames added
								// meanwhile come after them, because adders wait on the same lock.
								while (drawCount-- > 0)
									frames.remove(0);
							}
						}
					}

					// Tasks run on the render thread after this pass's drawing has been posted.
					synchronized (pendingTasks) {
						for (Runnable runnable : pendingTasks) {
							runnable.run();
						}
						pendingTasks.clear();
					}

					long endTime = System.currentTimeMillis();

					// Pads each pass to 16 ms, about 60 passes per second: a pass that took 5 ms
					// sleeps 11 ms, and one taking 16 ms or more does not sleep.
					if (endTime - startTime < 16)
					{
						try {
							Thread.sleep(16 - (endTime - startTime));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// Drains tasks queued before the loop stopped, so tasks posted around
				// stopRendering still run.
				synchronized (pendingTasks) {
					for (Runnable runnable : pendingTasks) {
						runnable.run();
					}
					pendingTasks.clear();
				}
			}
		}).start();
	}

	public void stopRendering()
	{
		drawing = false;
	}

	public void postTask(Runnable runnable)
	{
		synchronized (pendingTasks) {
			pendingTasks.add(runnable);
		}
	}

	public int getSurfaceWidth()
	{
		return surfaceRect.width();
	}

	public int getSurfaceHeight(){
		return surfaceRect.height();
	}

	/**
	 * computeDirtyRect fills rect with the area the frame touches and returns true when the frame
	 * must start a new pass; draw paints it, and recycle is called right after draw.
	 */
	public interface Frame
	{
		void recycle();
		void draw(Canvas canvas, int surfaceWidth, int surfaceHeight);
		boolean computeDirtyRect(Rect rect, int surfaceWidth, int surfaceHeight);
	}

	/**
	 * Frames from obtain draw nothing and dirty the full surface; recycle puts them back on free
	 * for reuse.
	 */
	private static class FramePool{
		private List<Frame> free = new ArrayList<>();

		// The free list is taken from on the caller's thread and refilled on the render thread.
		private Frame obtain()
		{
			synchronized (free) {
				if (free.size() > 0) return free.remove(0);
			}
			return new Frame() {
				@Override
				public void recycle() {
					synchronized (free) {
						free.add(this);
					}
				}

				@Override
				public void draw(Canvas canvas, int surfaceWidth, int surfaceHeight) {}

				@Override
				public boolean computeDirtyRect(Rect rect, int surfaceWidth, int surfaceHeight) {
					rect.set(0, 0, surfaceWidth, surfaceHeight);
					return false; // 全屏刷新
				}
			};
		}
	}
}
