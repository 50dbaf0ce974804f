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

    /**
     * Strokes every side with default paint (hairline, black, square corners), unlike Weex's
     * BorderDrawable, which applies the component's border widths, colors and radii.
     */
    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float[][] sides = {{b.left, b.top, b.right, b.top}, {b.right, b.top, b.right, b.bottom},
                {b.right, b.bottom, b.left, b.bottom}, {b.left, b.bottom, b.left, b.top}};
        for (float[] side : sides) {
            preparePaint();
            canvas.drawLine(side[0], side[1], side[2], side[3], mPaint);
        }
    }

    private void preparePaint() {
        mPaint.setStyle(Paint.Style.STROKE);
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
