package com.telvovik.zlgeros.view.photoview;

import android.widget.ImageView;

/**
 * 点击图片时回调.
 */
public interface OnPhotoTapListener {
    /**
     * @param x 点击点在显示区域中的横向比例 (0~1)
     * @param y 点击点在显示区域中的纵向比例 (0~1)
     */
    void onPhotoTap(ImageView view, float x, float y);
}
