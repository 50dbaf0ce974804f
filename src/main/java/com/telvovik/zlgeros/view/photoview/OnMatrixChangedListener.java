package com.telvovik.zlgeros.view.photoview;

import android.graphics.RectF;

/**
 * 图片显示区域改变(换图, 布局, 缩放, 拖动)后回调.
 */
public interface OnMatrixChangedListener {
    /**
     * @param rect 图片当前在 view 中的显示区域
     */
    void onMatrixChanged(RectF rect);
}
