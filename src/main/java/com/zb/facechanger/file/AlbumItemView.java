/*
 * Square container: it takes its size from the width spec, ignores the height spec and lays every
 * child over its full bounds.
 */
package com.zb.facechanger.file;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class AlbumItemView extends ViewGroup {

    public AlbumItemView(Context context) {
        super(context);
    }

    public AlbumItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlbumItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Bounds are relative to this view, so every child spans width right minus left and
            // height bottom minus top.
            child.layout(0, 0, right - left, bottom - top);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, a width spec of 270 gives a 270 by 270 view.
        setMeasuredDimension(width, width);
    }
}
