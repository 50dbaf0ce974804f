/*
 * ImageView whose zoom and pan state lives in a PhotoViewAttacher created by the constructor; the
 * listener setters and scale accessors forward to it, and setting a drawable resets that state.
 */
package com.telvovik.zlgeros.view.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * 可双指缩放, 拖动平移的 ImageView, 手势与矩阵由 {@link PhotoViewAttacher} 处理.
 */
public class PhotoView extends ImageView {
    private PhotoViewAttacher mAttacher;

    public PhotoView(Context context) {
        super(context);
        // The attacher registers itself as this view's touch and layout listener and sets the
        // MATRIX scale type; replacing either stops the zoom handling.
        mAttacher = new PhotoViewAttacher(this);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        mAttacher.update();
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        mAttacher.setOnMatrixChangeListener(listener);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mAttacher.setOnPhotoTapListener(listener);
    }

    public void setOnPhotoLongTapListener(PhotoViewAttacher.OnPhotoLongTapListener listener) {
        mAttacher.setOnPhotoLongTapListener(listener);
    }

    public void getSuppMatrix(Matrix matrix) {
        // Copies into the caller's matrix, so changing that matrix does not move the image.
        matrix.set(mAttacher.getSuppMatrix());
    }

    public float getScale() {
        return mAttacher.getScale();
    }

    public void setScale(float scale) {
        mAttacher.setScale(scale);
    }
}
