/*
 * Guards a native thin-plate-spline landmark transform: the call reaches native code only when
 * both point lists are non-empty and of equal size, and otherwise returns false.
 */
package com.dev.ly.oldboothvideolib;

import android.graphics.PointF;

import java.util.ArrayList;

public class WarpService {


    public static final WarpService defaultService = new WarpService();

    static native boolean n_tpsTransformSourceLandmarks(ArrayList<PointF> _source, ArrayList<PointF> _target, float[] imageSize);

    public boolean tpsTransformSourceLandmarks(ArrayList<PointF> _source, ArrayList<PointF> _target, float[] imageSize) {

        if (_source.size() == _target.size() && _source.size() != 0) {
            return n_tpsTransformSourceLandmarks(_source, _target, imageSize);
        }
        return false;
    }
}
