/*
 * Mutable holder for one marker's creation settings; values are stored exactly as given, with no
 * range checks, and only draggable is normalised.
 */
package com.telvovik.zlgeros.view;

/**
 * 标点的创建参数: 图片 src, 相对图片显示区域的位置 sx/sy (0~1), 标点宽高(px), 标点 id, 是否可拖动.
 */
public class MarkerOptions {
    private String mSrc;
    /**
     * Fractions of the image's displayed area: sx 0.5 and sy 0.25 put the marker halfway across
     * and a quarter of the way down.
     */
    private float mSx;
    private float mSy;
    private float mWidth;
    private float mHeight;
    private String mPointId;
    private boolean mDraggable;

    public void setSrc(String src) {
        mSrc = src;
    }

    public float getSx() {
        return mSx;
    }

    public void setSx(float sx) {
        mSx = sx;
    }

    public float getSy() {
        return mSy;
    }

    public void setSy(float sy) {
        mSy = sy;
    }

    public float getWidth() {
        return mWidth;
    }

    public void setWidth(float width) {
        mWidth = width;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setHeight(float height) {
        mHeight = height;
    }

    public String getPointId() {
        return mPointId;
    }

    public void setPointId(String pointId) {
        mPointId = pointId;
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    /**
     * 未给出(null)时不可拖动.
     */
    public void setDraggable(Boolean draggable) {
        // Boolean.TRUE.equals turns null and false alike into false, so a missing value cannot
        // throw on unboxing.
        mDraggable = Boolean.TRUE.equals(draggable);
    }
}
