/*
 * Adds pinch zoom and drag panning to an ImageView by driving its image matrix. The draw matrix is
 * the base fit-center matrix followed by the supplementary gesture matrix. Gestures, setScale,
 * update and size changes each change one of the two and then call apply, which shifts the image
 * back into bounds, pushes the matrix to the view and reports the new display rectangle. Taps and
 * long presses are mapped to fractions of that rectangle.
 */
package com.telvovik.zlgeros.view.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * 给 ImageView 加上缩放平移: 图片先按 fit-center 放进 view (基础矩阵), 双指缩放和拖动只改补充矩阵
 * (缩放范围 1~3 倍), 图片比 view 小的方向居中, 大的方向不留空边. 单击, 长按时按显示区域的比例回调坐标.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {
    /**
     * Bounds on the supplementary scale alone, so 1 means the fit-center size, not the image's
     * pixel size.
     */
    private static final float MIN_SCALE = 1F;
    private static final float MAX_SCALE = 3F;

    private final ImageView mImageView;
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    /**
     * Reused scratch matrix: getDrawMatrix overwrites it on each call, so its result is only valid
     * until the next call.
     */
    private final Matrix mDrawMatrix = new Matrix();
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private OnMatrixChangedListener mMatrixChangeListener;
    private OnPhotoTapListener mPhotoTapListener;
    private OnPhotoLongTapListener mLongTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        // With the MATRIX scale type the view draws through setImageMatrix; any other type would
        // ignore the matrix.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        mScaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scale = getScale();
                        // The cumulative scale is clamped, not the step: at 2.8 a factor of 1.2
                        // would give 3.36, so the target is 3 and the applied step 3 / 2.8, about
                        // 1.07.
                        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                        // Scaling about the focus point keeps the spot between the fingers fixed
                        // on screen.
                        mSuppMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                        apply();
                        return true;
                    }
                });
        mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Drags are ignored mid-pinch so the fingers' movement does not also pan; onScroll
                // distances are previous minus current position, hence negated to follow the
                // finger.
                if (!mScaleDetector.isInProgress()) {
                    mSuppMatrix.postTranslate(-dx, -dy);
                    apply();
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                RectF rect = getDisplayRect();
                // Taps in the empty margins around the image are dropped; inside, a tap 150 px
                // right of the left edge of a 300 px wide rect gives x 0.5.
                if (mPhotoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                    mPhotoTapListener.onPhotoTap(mImageView, (e.getX() - rect.left) / rect.width(),
                            (e.getY() - rect.top) / rect.height());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                RectF rect = getDisplayRect();
                if (mLongTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                    mLongTapListener.onPhotoLongTap(mImageView, (e.getX() - rect.left) / rect.width(),
                            (e.getY() - rect.top) / rect.height());
                }
            }
        });
        // No double-tap detection: it would swallow a quick second tap, so every tap is a tap.
        mGestureDetector.setOnDoubleTapListener(null);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without a drawable the event is left to the view's normal handling.
        if (mImageView.getDrawable() == null) {
            return false;
        }
        // The scale detector sees each event first, so isInProgress is already current when the
        // gesture detector calls onScroll.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Consuming the DOWN event is what keeps the following MOVE and UP events coming to this
        // listener.
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a size change refits the image; a move at the same size keeps the base matrix.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            updateBaseMatrix();
        }
    }

    /**
     * 换图后回到初始缩放.
     */
    void update() {
        // Zoom and pan return to identity before refitting, so a new image starts at fit-center.
        mSuppMatrix.reset();
        updateBaseMatrix();
    }

    private void updateBaseMatrix() {
        Drawable drawable = mImageView.getDrawable();
        // Before the first layout the view has no size; onLayoutChange computes the base matrix
        // once it gets one.
        if (drawable == null || mImageView.getWidth() == 0 || mImageView.getHeight() == 0) {
            return;
        }
        // Fits the intrinsic bounds uniformly and centred: a 2000x1000 image in a 1000x1000 view
        // is scaled by 0.5 to 1000x500 with its top at 250.
        mBaseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, mImageView.getWidth(), mImageView.getHeight()), Matrix.ScaleToFit.CENTER);
        apply();
    }

    /**
     * 修正越界后显示, 并通知显示区域.
     */
    private void apply() {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        // The correction goes into the supplementary matrix, so it persists and later gestures
        // start from an in-bounds position.
        mSuppMatrix.postTranslate(fix(rect.left, rect.right, mImageView.getWidth()),
                fix(rect.top, rect.bottom, mImageView.getHeight()));
        mImageView.setImageMatrix(getDrawMatrix());
        if (mMatrixChangeListener != null) {
            // Measured again because the correction just moved the rect.
            mMatrixChangeListener.onMatrixChanged(getDisplayRect());
        }
    }

    /**
     * Returns the shift that brings one axis into bounds. An image no wider than the view is
     * centred: span 600 in size 1000 starting at 100 gives 400 / 2 - 100 = 100, so it starts at
     * 200.
     */
    private static float fix(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        // A larger image may not leave a gap: start 50 gives -50, end 900 in size 1000 gives 100,
        // otherwise 0.
        return start > 0 ? -start : (end < size ? size - end : 0);
    }

    private Matrix getDrawMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        // postConcat applies the supplementary matrix after the base one, so gestures act in view
        // coordinates on the already fitted image.
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    /**
     * 图片在 view 中的显示区域; 没有图或 view 还没有大小时为 null.
     */
    private RectF getDisplayRect() {
        Drawable drawable = mImageView.getDrawable();
        if (drawable == null || mImageView.getWidth() == 0 || mImageView.getHeight() == 0) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getDrawMatrix().mapRect(rect);
        return rect;
    }

    Matrix getSuppMatrix() {
        return mSuppMatrix;
    }

    float getScale() {
        float[] values = new float[9];
        mSuppMatrix.getValues(values);
        // The x scale of the supplementary matrix alone; it is only ever scaled by the same factor
        // on both axes, so y matches.
        return values[Matrix.MSCALE_X];
    }

    /**
     * 以 view 中心缩放到 scale 倍 (限制在 1~3 倍).
     */
    void setScale(float scale) {
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        // The factor is relative to the current scale: at 2, a request of 5 clamps to 3 and scales
        // by 1.5 about the view centre.
        float factor = target / getScale();
        mSuppMatrix.postScale(factor, factor, mImageView.getWidth() / 2F, mImageView.getHeight() / 2F);
        apply();
    }

    void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        mMatrixChangeListener = listener;
    }

    void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    void setOnPhotoLongTapListener(OnPhotoLongTapListener listener) {
        mLongTapListener = listener;
    }

    /**
     * 长按图片时回调, x/y 为长按点在显示区域中的比例 (0~1).
     */
    public interface OnPhotoLongTapListener {
        void onPhotoLongTap(View view, float x, float y);
    }
}
