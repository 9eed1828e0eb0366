package com.zb.facechanger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The host's surface for a SurfaceView: a canvas over a bitmap of the given size, created and
 * reported to the view's callbacks. Each locked dirty rect is added to locked.
 */
public class HostSurface {

    public static Bitmap attach(SurfaceView view, int width, int height, List<Rect> locked) {
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                locked.add(new Rect(dirty));
                return new Canvas(screen);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
            }
        };
        ShadowSurfaceView shadow = Shadow.extract(view);
        for (SurfaceHolder.Callback callback : shadow.getFakeSurfaceHolder().getCallbacks()) holder.addCallback(callback);
        ReflectionHelpers.setField(shadow, "fakeSurfaceHolder", holder);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        return screen;
    }
}
