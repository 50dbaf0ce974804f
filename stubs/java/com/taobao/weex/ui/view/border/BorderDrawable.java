// Stand-in for the Weex runtime (not served): draws a component's border, one side after another.
package com.taobao.weex.ui.view.border;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BorderDrawable extends Drawable {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mBorderWidth;

    public void setBorderWidth(float width) {
        mBorderWidth = width;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float h = mBorderWidth / 2;
        float[][] sides = {{b.left, b.top + h, b.right, b.top + h}, {b.right - h, b.top, b.right - h, b.bottom},
                {b.right, b.bottom - h, b.left, b.bottom - h}, {b.left + h, b.bottom, b.left + h, b.top}};
        for (float[] side : sides) {
            preparePaint();
            canvas.drawLine(side[0], side[1], side[2], side[3], mPaint);
        }
    }

    private void preparePaint() {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mBorderWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
