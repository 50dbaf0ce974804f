/*
 * Makes a marker image view that tells taps from drags by timing and movement. A down event
 * records the touch point and time. A move counts as a long press once at least 300 ms have passed
 * while the finger stayed within 10 px on each axis, and from then on a draggable view follows the
 * finger. On release, a touch shorter than 200 ms is reported as a click and any longer one as a
 * drag end with the view's position.
 */
package com.telvovik.zlgeros.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bumptech.glide.Glide;

import java.util.Date;

public class ImageMarker extends AppCompatImageView {
    /**
     * Minimum time from down, in milliseconds, before a move can start a drag.
     */
    private static final long mTimeGap = 300;
    /**
     * Releases at or after this many milliseconds report onDragEnd even if the marker never moved.
     */
    private static final int clickGap = 200;
    private boolean isDraggable = true;
    private boolean isLongPressed = false;//是否长按
    private long mLastDownTime = new Date().getTime();
    private float mLastX;
    private float mLastY;
    private MarkerBean mMarkerBean = new MarkerBean();
    private OnMarkerDragListener mOnMarkerDragListener;
    private OnMarkerClickListener mOnMarkerClickListener;

    public ImageMarker(Context context) {
        super(context, null);
    }

    public ImageMarker(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public ImageMarker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public boolean isDraggable() {
        return isDraggable;
    }

    public void setDraggable(boolean draggable) {
        isDraggable = draggable;
    }

    public OnMarkerDragListener getOnMarkerDragListener() {
        return mOnMarkerDragListener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener onMarkerDragListener) {
        mOnMarkerDragListener = onMarkerDragListener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return mOnMarkerClickListener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener onMarkerClickListener) {
        mOnMarkerClickListener = onMarkerClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                // Both the long-press and the click thresholds are measured from this down time.
                mLastDownTime = new Date().getTime();
                if (mOnMarkerDragListener != null) {
                    mOnMarkerDragListener.onDragStart(event, ImageMarker.this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Once set, the long-press state holds until ACTION_UP or ACTION_CANCEL, so later
                // larger moves keep dragging.
                if (!isLongPressed) {
                    // Example: a move 350 ms after down with the finger 4 px from the down point
                    // starts a drag; the same move at 12 px does not, and the event is declined.
                    isLongPressed = isLongPressed(mLastX, mLastY, x, y, mLastDownTime, new Date().getTime(), mTimeGap);
                }
                if (isLongPressed && isDraggable) {
                    // Event coordinates are relative to the view, and the view shifts by each
                    // offset, so the finger's local position returns near mLastX/mLastY, which is
                    // why the down point is not updated. The cast drops fractions: an offset of
                    // 3.7 moves 3 px.
                    int offX = (int) (x - mLastX);
                    int offY = (int) (y - mLastY);
                    setX(getX() + offX);
                    setY(getY() + offY);
                    if (mOnMarkerDragListener != null) {
                        mOnMarkerDragListener.onDragging(event, ImageMarker.this);
                    }
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Cleared first so the next gesture must reach the long-press threshold again.
                isLongPressed = false;
                // Example: a release 150 ms after down is a click, while one at 450 ms reports
                // onDragEnd with the view's x and y truncated to int.
                if (new Date().getTime() - mLastDownTime < clickGap) {
                    //视为点击事件
                    if (mOnMarkerClickListener != null) {
                        mOnMarkerClickListener.onClick(ImageMarker.this);
                    }
                } else {
                    if (mOnMarkerDragListener != null) {
                        mOnMarkerDragListener.onDragEnd(event, ImageMarker.this, (int) getX(), (int) getY());
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A parent took the gesture: a drag in progress ends where the marker now is.
                if (isLongPressed && isDraggable && mOnMarkerDragListener != null) {
                    mOnMarkerDragListener.onDragEnd(event, ImageMarker.this, (int) getX(), (int) getY());
                }
                isLongPressed = false;
                break;
        }
        return true;
    }

    /**
     * Both offsets must be at most 10 px and the elapsed time at least longPressTime, so a move at
     * exactly 300 ms qualifies.
     */
    private boolean isLongPressed(float lastX, float lastY, float thisX, float thisY, long lastDownTime, long thisEventTime, long longPressTime) {
        long intervalTime = thisEventTime - lastDownTime;
        float offsetX = Math.abs(thisX - lastX);
        float offsetY = Math.abs(thisY - lastY);
        return offsetX <= 10 && offsetY <= 10 && intervalTime >= longPressTime;
    }

    public void setImage(String url) {
        Glide.with(getContext()).load(url).into(this);
    }

    public void setImage(int id) {
        Glide.with(getContext()).load(id).into(this);
    }

    /**
     * Writes relative coordinates into this marker's own MarkerBean; the view's on-screen position
     * is left unchanged.
     */
    public void setPosition(float sX, float sY) {
        mMarkerBean.sx = sX;
        mMarkerBean.sy = sY;
    }


    /**
     * Holds an id and relative coordinates; ImageLayout builds one for each tap, and setPosition
     * fills this marker's own copy.
     */
    public static class MarkerBean {
        public String id;
        public float sx;
        public float sy;

        public MarkerBean() {
        }

        public MarkerBean(String id, float sx, float sy) {
            this.id = id;
            this.sx = sx;
            this.sy = sy;
        }
    }


    public interface OnMarkerDragListener {
        void onDragStart(MotionEvent event, View v);

        void onDragging(MotionEvent event, View v);

        void onDragEnd(MotionEvent event, View v, int x, int y);
    }

    public interface OnMarkerClickListener {
        void onClick(View v);
    }
}
