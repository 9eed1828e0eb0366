// Stand-in for the renderer that a_2 uses: hands on to GPUImage 2.1.0's GPUImageRenderer.
// The field b is the lock the renderer notifies once the surface's size is known.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class c extends GPUImageRenderer {

    public final Object b = surfaceChangedWaiter;

    public c(b filter) {
        super(filter);
    }

    public void a(b filter) {
        setFilter(filter);
    }

    public void a(f filterSource) {
        a(filterSource.a());
    }

    public void a(Bitmap bitmap, boolean recycle) {
        setImageBitmap(bitmap, recycle);
    }

    public void a(a_2.d scaleType) {
        setScaleType(GPUImage.ScaleType.valueOf(scaleType.name()));
    }

    public void a() {
        deleteImage();
    }

    public int b() {
        return getFrameWidth();
    }

    public int c() {
        return getFrameHeight();
    }
}
