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

public class a_2 {
	private final Context a;
	private final jp.co.cyberagent.android.gpuimage.c b;
	private Bitmap e;
	private jp.co.cyberagent.android.gpuimage.b d_2;
	private d f = d.CENTER_CROP;
	private GLSurfaceView c;

	public enum d {
		CENTER_INSIDE, CENTER_CROP
	}

	/**
	 * Throws IllegalStateException on devices reporting a GL ES version below 0x20000.
	 */
	public a_2(final Context context) {
		if (!a(context)) {
			throw new IllegalStateException("OpenGL ES 2.0 is not supported on this phone.");
		}

		this.a = context;
		d_2 = new jp.co.cyberagent.android.gpuimage.b();
		b = new jp.co.cyberagent.android.gpuimage.c(d_2);
	}

	private boolean a(final Context context) {
	    final ActivityManager activityManager = (ActivityManager)
	        context.getSystemService(Context.ACTIVITY_SERVICE);
	    final ConfigurationInfo configurationInfo =
	        activityManager.getDeviceConfigurationInfo();
	    return configurationInfo.reqGlEsVersion >= 0x20000;
	}

	/**
	 * GL ES 2 with 8-bit RGBA, a 16-bit depth buffer and no stencil. With RENDERMODE_WHEN_DIRTY
	 * nothing redraws without requestRender, which is why every setter below calls a().
	 */
	public void a(final GLSurfaceView view) {
		this.c = view;
		c.setEGLContextClientVersion(2);
		c.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		c.getHolder().setFormat(PixelFormat.RGBA_8888);
		c.setRenderer(b);
		c.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		c.requestRender();
	}

	public void a() {
		if (c != null) {
			c.requestRender();
		}
	}

	public void a(final jp.co.cyberagent.android.gpuimage.b filter) {
		this.d_2 = filter;
		b.a(this.d_2);
		a();
	}

	public void a(final Bitmap bitmap) {
		e = bitmap;
		b.a(bitmap, false);
		a();
	}

	/**
	 * Dropping e makes c() and d() skip the old image's size on the next load.
	 */
	public void a(d scaleType) {
		this.f = scaleType;
		b.a(scaleType);
		b.a();
		e = null;
		a();
	}

	public void a(f filterSource)
	{
		b.a(filterSource);
	}

	public void b()
	{
		b.a();
		e = null;
		a();
	}

	/**
	 * Decoding runs on an AsyncTask, and the result replaces the current image on the UI thread.
	 */
	public void a(final Uri uri) {
		new c(this, uri).execute();
	}

	public void a(final File file) {
		new a(this, file).execute();
	}

	/**
	 * Decodes an image fitted to the target size from c() and d(), then applies rotation and the
	 * scale type. Subclasses supply the decode and the rotation in degrees.
	 */
	private abstract class b extends AsyncTask<Void, Void, Bitmap> {
		private final a_2 a;
		private int c;
		private int d_2;

		public b(a_2 gpuImage) {
			this.a = gpuImage;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// wait up to 3 s for the renderer to report a width
			if (a_2.this.b != null && a_2.this.b.b() == 0)
			{
				try {
					synchronized (a_2.this.b.b) {
						a_2.this.b.b.wait(3 * 1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			c = a_2.this.c();
			d_2 = a_2.this.d();
			return b();
		}

		/**
		 * The current image is cleared before the result is set. A null result from a failed
		 * decode is passed on as is.
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			a.b();
			a.a(bitmap);
		}

		protected abstract int a() throws IOException;
		protected abstract Bitmap a(BitmapFactory.Options options);

		private Bitmap b() {
			BitmapFactory.Options options = new BitmapFactory.Options();

			// The first decode reads only the bounds.
			options.inJustDecodeBounds = true;
			a(options);

			int inSampleSize = 1;

			// Finds the first factor at which the image no longer exceeds the target, then steps
			// back one. CENTER_CROP needs both sides to exceed and CENTER_INSIDE either side. For
			// 4000x3000 into 1080x1920 with CENTER_CROP, factor 2 gives 1500, not above 1920, so
			// the result is 1.
			while (a(options.outWidth / inSampleSize > c,
					options.outHeight / inSampleSize > d_2)) {
				inSampleSize++;
			}
			inSampleSize--;
			if (inSampleSize < 1) {
				inSampleSize = 1;
			}

			options = new BitmapFactory.Options();
			options.inSampleSize = inSampleSize;

			// RGB_565 uses half the memory of ARGB_8888 and drops alpha.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inTempStorage = new byte[32 * 1024];

			Bitmap bitmap = a(options);
			if (bitmap == null) {
				return null;
			}

			// Rotation comes before scaling so the fit uses upright dimensions.
			return b(c(bitmap));
		}

		private Bitmap b(Bitmap bitmap) {
			final int[] scaledSizes = a(bitmap.getWidth(), bitmap.getHeight());
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledSizes[0], scaledSizes[1],
					true);
			if (scaledBitmap != bitmap) {
				bitmap.recycle();
				bitmap = scaledBitmap;
				System.gc();
			}

			// One side now equals the target and the other is at least as large, and the centred
			// excess is cut. For example, 1440x1920 into 1080x1920 keeps a 1080-wide strip
			// starting at x 180.
			if (a_2.this.f == d.CENTER_CROP) {
				int diffWidth = scaledSizes[0] - c;
				int diffHeight = scaledSizes[1] - d_2;

				scaledBitmap = Bitmap.createBitmap(bitmap, diffWidth / 2, diffHeight / 2,
						scaledSizes[0] - diffWidth, scaledSizes[1] - diffHeight);

				if (scaledBitmap != bitmap) {
					bitmap.recycle();
					bitmap = scaledBitmap;
				}
			}
			return bitmap;
		}

		/**
		 * CENTER_CROP matches the side with the smaller ratio so the image covers the target, and
		 * CENTER_INSIDE the larger so it fits inside. For 3000x4000 into 1080x1920 the ratios are
		 * 2.78 and 2.08, so crop sets height 1920 and width 1440.
		 */
		private int[] a(int realWidth, int realHeight) {
			final float widthRatio = (float) realWidth / c;
			final float heightRatio = (float) realHeight / d_2;

			final boolean shouldAdjustWidth = a_2.this.f == d.CENTER_CROP ? widthRatio > heightRatio
					: widthRatio < heightRatio;

			float scaledWidth;
			float scaledHeight;
			if (shouldAdjustWidth) {
				scaledHeight = d_2;
				scaledWidth = scaledHeight / realHeight * realWidth;
			} else {
				scaledWidth = c;
				scaledHeight = scaledWidth / realWidth * realHeight;
			}

			return new int[] {
					Math.round(scaledWidth), Math.round(scaledHeight)
			};
		}

		private boolean a(boolean widthExceedsTarget, boolean heightExceedTarget) {
			if (a_2.this.f == d.CENTER_CROP) {
				return widthExceedsTarget && heightExceedTarget;
			}

			return widthExceedsTarget || heightExceedTarget;
		}

		/**
		 * A failure reading the rotation is printed, and the bitmap is returned unrotated.
		 */
		private Bitmap c(Bitmap bitmap) {
			if (bitmap == null) {
				return null;
			}

			try {
				int rotation = a();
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

	private class c extends b {
		private final Uri c;

		public c(a_2 gpuImage, final Uri uri) {
			super(gpuImage);
			this.c = uri;
		}

		@Override
		protected Bitmap a(BitmapFactory.Options options) {
			Bitmap result = null;

			try {
				InputStream inputStream;
				// http and https Uris are read over the network, and anything else goes through
				// the content resolver.
				if (c.getScheme().startsWith("http") || c.getScheme().startsWith("https")) {
					inputStream = new URL(c.toString()).openStream();
				} else {
					inputStream = a_2.this.a.getContentResolver().openInputStream(c);
				}
				result = BitmapFactory.decodeStream(inputStream, null, options);
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		/**
		 * Rotation comes from the media store orientation column. It is 0 unless the query returns
		 * exactly one row.
		 */
		@Override
		protected int a() {

			int result = 0;
			final String[] projection = {
					MediaStore.Images.Media.ORIENTATION
			};
			final Cursor cursor = a_2.this.a.getContentResolver().query(c, projection, null, null,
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

	private class a extends b {
		private final File c;

		public a(a_2 gpuImage, final File file) {
			super(gpuImage);
			this.c = file;
		}

		@Override
		protected Bitmap a(BitmapFactory.Options options) {
			return BitmapFactory.decodeFile(c.getAbsolutePath(), options);
		}

		/**
		 * Only the three pure rotations are mapped. Flipped, normal or missing orientation gives
		 * 0.
		 */
		@Override
		protected int a() throws IOException {

			int result = 0;
			final ExifInterface exif = new ExifInterface(c.getAbsolutePath());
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
	 * Target width is b.b() when nonzero, else the current image's width, else the display width.
	 */
	private int c()
	{
		if(b != null && b.b() != 0)
		{
			return b.b();
		}else {
			if (e != null)
				return e.getWidth();
			WindowManager wm = (WindowManager) a
					.getSystemService(Context.WINDOW_SERVICE);
			return wm.getDefaultDisplay().getWidth();
		}
	}

	/**
	 * Target height follows the same fallback order as c().
	 */
	private int d()
	{
		if(b != null && b.c() != 0)
		{
			return b.c();
		}else {
			if (e != null)
				return e.getHeight();
			WindowManager wm = (WindowManager) a
					.getSystemService(Context.WINDOW_SERVICE);
			return wm.getDefaultDisplay().getHeight();
		}
	}
}
