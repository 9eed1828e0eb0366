/*
 * Shows a Bitmap through a GPUImageRenderer on a GLSurfaceView that redraws on demand, with a
 * swappable GPUImageFilter and a center-crop or center-inside scale type. An image can be set
 * directly, or loaded on an AsyncTask from a Uri (http or https stream, or content resolver) or
 * from a File. The task waits briefly for the renderer's frame size, decodes a subsampled copy
 * sized for that target and rotates it by the stored orientation. It then scales and, for center
 * crop, crops the image before replacing the renderer's image on the main thread. The target size
 * comes from the renderer frame, then the current bitmap, then the display.
 */
package jp.co.cyberagent.android.gpuimage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImageDisplay {
	private final Context context;
	private final GPUImageRenderer renderer;
	/**
	 * Last bitmap passed to setImage; getOutputWidth and getOutputHeight use it as a size
	 * fallback, and deleteImage and setScaleType clear it.
	 */
	private Bitmap currentBitmap;
	private GPUImageFilter filter;
	/**
	 * Read by the load tasks on their background thread to choose subsampling, scaling and
	 * cropping.
	 */
	private ScaleType scaleType = ScaleType.CENTER_CROP;
	private GLSurfaceView glSurfaceView;

	public enum ScaleType {
		CENTER_INSIDE, CENTER_CROP
	}

	public GPUImageDisplay(final Context context) {
		// Checked first, so a device without GL ES 2 fails before any renderer is built.
		if (!supportsOpenGLES2(context)) {
			throw new IllegalStateException("OpenGL ES 2.0 is not supported on this phone.");
		}

		this.context = context;
		filter = new GPUImageFilter();
		renderer = new GPUImageRenderer(filter);
	}

	private boolean supportsOpenGLES2(final Context context) {
	    final ActivityManager activityManager = (ActivityManager)
	        context.getSystemService(Context.ACTIVITY_SERVICE);
	    final ConfigurationInfo configurationInfo =
	        activityManager.getDeviceConfigurationInfo();
	    // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means 2.0.
	    return configurationInfo.reqGlEsVersion >= 0x20000;
	}

	/**
	 * GL ES 2 with 8-bit RGBA, a 16-bit depth buffer and no stencil. With RENDERMODE_WHEN_DIRTY
	 * nothing redraws without requestRender, which is why every setter below calls requestRender().
	 */
	public void setGLSurfaceView(final GLSurfaceView view) {
		this.glSurfaceView = view;
		glSurfaceView.setEGLContextClientVersion(2);
		glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		glSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
		glSurfaceView.setRenderer(renderer);
		glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		glSurfaceView.requestRender();
	}

	public void requestRender() {
		if (glSurfaceView != null) {
			glSurfaceView.requestRender();
		}
	}

	public void setFilter(final GPUImageFilter filter) {
		this.filter = filter;
		renderer.setFilter(this.filter);
		requestRender();
	}

	public void setImage(final Bitmap bitmap) {
		currentBitmap = bitmap;
		renderer.setImageBitmap(bitmap, false);
		requestRender();
	}

	/**
	 * Dropping currentBitmap makes getOutputWidth() and getOutputHeight() skip the old image's size
	 * on the next load.
	 */
	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
		// Converted by constant name, so valueOf throws unless GPUImage.ScaleType has a constant
		// of the same name.
		renderer.setScaleType(GPUImage.ScaleType.valueOf(scaleType.name()));
		renderer.deleteImage();
		currentBitmap = null;
		requestRender();
	}

	/**
	 * Unlike setFilter, this neither updates the filter field nor requests a render, so the change
	 * shows on the next draw requested elsewhere.
	 */
	public void setFilterSource(FilterSource filterSource)
	{
		renderer.setFilter(filterSource.getFilter());
	}

	public void deleteImage()
	{
		renderer.deleteImage();
		currentBitmap = null;
		requestRender();
	}

	public void setImage(final Uri uri) {
		// Returns at once; the image appears when the task's onPostExecute runs on the main
		// thread.
		new LoadImageUriTask(this, uri).execute();
	}

	public void setImage(final File file) {
		new LoadImageFileTask(this, file).execute();
	}

	/**
	 * Decodes an image fitted to the target size from getOutputWidth() and getOutputHeight(), then applies rotation and the
	 * scale type. Subclasses supply the decode and the rotation in degrees.
	 */
	private abstract class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
		private final GPUImageDisplay gpuImage;
		private int outputWidth;
		private int outputHeight;

		public LoadImageTask(GPUImageDisplay gpuImage) {
			this.gpuImage = gpuImage;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// wait up to 3 s for the renderer to report a width
			if (renderer != null && renderer.getFrameWidth() == 0)
			{
				try {
					// The wait ends early if the renderer notifies this monitor; after the
					// timeout, the output size falls back as described at getOutputWidth.
					synchronized (renderer.surfaceChangedWaiter) {
						renderer.surfaceChangedWaiter.wait(3 * 1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			outputWidth = getOutputWidth();
			outputHeight = getOutputHeight();
			return loadResizedImage();
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// The old image is deleted before the decoded one is set, even when decoding produced
			// null.
			gpuImage.deleteImage();
			gpuImage.setImage(bitmap);
		}

		protected abstract int getImageOrientation() throws IOException;
		protected abstract Bitmap decode(BitmapFactory.Options options);

		private Bitmap loadResizedImage() {
			BitmapFactory.Options options = new BitmapFactory.Options();

			// The first pass reads only outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			decode(options);

			int inSampleSize = 1;

			// Example for center crop, a 4000x3000 image and a 1000x1000 target: factors 1 and 2
			// keep both sides above target, while at 3 the height is 1000, not above, so the loop
			// stops at 3.
			while (checkSize(options.outWidth / inSampleSize > outputWidth,
					options.outHeight / inSampleSize > outputHeight)) {
				inSampleSize++;
			}
			// Steps back to the last factor whose condition held, so in the example the decode
			// uses 2 and gives about 2000x1500; an image already within target never enters the
			// loop, and the resulting 0 is clamped to 1.
			inSampleSize--;
			if (inSampleSize < 1) {
				inSampleSize = 1;
			}

			options = new BitmapFactory.Options();
			options.inSampleSize = inSampleSize;

			// RGB_565 uses half the memory per pixel of ARGB_8888 and has no alpha.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inTempStorage = new byte[32 * 1024];

			Bitmap bitmap = decode(options);
			if (bitmap == null) {
				return null;
			}

			// Rotation comes before scaling so that getScaleSize works with the upright width and
			// height.
			return scaleBitmap(rotateImage(bitmap));
		}

		private Bitmap scaleBitmap(Bitmap bitmap) {
			final int[] scaledSizes = getScaleSize(bitmap.getWidth(), bitmap.getHeight());
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledSizes[0], scaledSizes[1],
					true);
			// createScaledBitmap can return the same object when the size is unchanged, so the
			// source is recycled only when a new bitmap was made.
			if (scaledBitmap != bitmap) {
				bitmap.recycle();
				bitmap = scaledBitmap;
				System.gc();
			}

			// Example: a 2000x1500 bitmap scaled to 1333x1000 for a 1000x1000 target gives
			// diffWidth 333 and diffHeight 0, so the crop starts at x 166 and keeps 1000x1000.
			if (scaleType == ScaleType.CENTER_CROP) {
				int diffWidth = scaledSizes[0] - outputWidth;
				int diffHeight = scaledSizes[1] - outputHeight;

				scaledBitmap = Bitmap.createBitmap(bitmap, diffWidth / 2, diffHeight / 2,
						scaledSizes[0] - diffWidth, scaledSizes[1] - diffHeight);

				if (scaledBitmap != bitmap) {
					bitmap.recycle();
					bitmap = scaledBitmap;
				}
			}
			return bitmap;
		}

		private int[] getScaleSize(int realWidth, int realHeight) {
			final float widthRatio = (float) realWidth / outputWidth;
			final float heightRatio = (float) realHeight / outputHeight;

			// Center crop fits the side with the smaller ratio so the other overflows and is
			// cropped; center inside fits the side with the larger ratio so both sides fit.
			final boolean shouldAdjustWidth = scaleType == ScaleType.CENTER_CROP ? widthRatio > heightRatio
					: widthRatio < heightRatio;

			float scaledWidth;
			float scaledHeight;
			if (shouldAdjustWidth) {
				scaledHeight = outputHeight;
				scaledWidth = scaledHeight / realHeight * realWidth;
			} else {
				scaledWidth = outputWidth;
				scaledHeight = scaledWidth / realWidth * realHeight;
			}

			return new int[] {
					Math.round(scaledWidth), Math.round(scaledHeight)
			};
		}

		/**
		 * Center crop keeps raising the sample factor while both sides exceed the target, center
		 * inside while either side does.
		 */
		private boolean checkSize(boolean widthExceedsTarget, boolean heightExceedTarget) {
			if (scaleType == ScaleType.CENTER_CROP) {
				return widthExceedsTarget && heightExceedTarget;
			}

			return widthExceedsTarget || heightExceedTarget;
		}

		private Bitmap rotateImage(Bitmap bitmap) {
			if (bitmap == null) {
				return null;
			}

			try {
				int rotation = getImageOrientation();
				// Degrees come from the subclass; an IOException leaves the bitmap unrotated.
				if (rotation != 0) {
					final Matrix matrix = new Matrix();
					matrix.postRotate(rotation);
					Bitmap adjustedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
							bitmap.getHeight(), matrix, true);
					bitmap.recycle();
					bitmap = adjustedBitmap;
				}
			} catch (final IOException e) {
				e.printStackTrace();
			}

			return bitmap;
		}
	}

	private class LoadImageUriTask extends LoadImageTask {
		private final Uri uri;

		public LoadImageUriTask(GPUImageDisplay gpuImage, final Uri uri) {
			super(gpuImage);
			this.uri = uri;
		}

		@Override
		protected Bitmap decode(BitmapFactory.Options options) {
			Bitmap result = null;

			try {
				InputStream inputStream;
				// Remote uris are streamed from the network, any other scheme goes through the
				// content resolver; any exception is printed and gives null.
				if (uri.getScheme().startsWith("http") || uri.getScheme().startsWith("https")) {
					inputStream = new URL(uri.toString()).openStream();
				} else {
					inputStream = context.getContentResolver().openInputStream(uri);
				}
				result = BitmapFactory.decodeStream(inputStream, null, options);
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected int getImageOrientation() {

			int result = 0;
			final String[] projection = {
					MediaStore.Images.Media.ORIENTATION
			};
			// Reads the media store orientation column, used only when exactly one row matches;
			// otherwise the result stays 0.
			final Cursor cursor = context.getContentResolver().query(uri, projection, null, null,
					null);
			if (cursor != null) {
				if (cursor.getCount() == 1) {
					cursor.moveToFirst();
					result = cursor.getInt(0);
				}

				cursor.close();
			}

			return result;
		}
	}

	private class LoadImageFileTask extends LoadImageTask {
		private final File imageFile;

		public LoadImageFileTask(GPUImageDisplay gpuImage, final File file) {
			super(gpuImage);
			this.imageFile = file;
		}

		@Override
		protected Bitmap decode(BitmapFactory.Options options) {
			return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
		}

		@Override
		protected int getImageOrientation() throws IOException {

			int result = 0;
			final ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			// EXIF values other than the three plain rotations, including mirrored ones and the
			// default 1, give 0.
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				result = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				result = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				result = 270;
				break;
			}

			return result;
		}
	}

	/**
	 * Target width is the renderer's frame width when nonzero, else the current image's width, else
	 * the display width.
	 */
	private int getOutputWidth()
	{
		if(renderer != null && renderer.getFrameWidth() != 0)
		{
			return renderer.getFrameWidth();
		}else {
			if (currentBitmap != null)
				return currentBitmap.getWidth();
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			return wm.getDefaultDisplay().getWidth();
		}
	}

	/**
	 * Target height follows the same fallback order as getOutputWidth().
	 */
	private int getOutputHeight()
	{
		if(renderer != null && renderer.getFrameHeight() != 0)
		{
			return renderer.getFrameHeight();
		}else {
			if (currentBitmap != null)
				return currentBitmap.getHeight();
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			return wm.getDefaultDisplay().getHeight();
		}
	}
}
