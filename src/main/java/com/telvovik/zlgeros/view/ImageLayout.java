/*
 * Lays marker views over a zoomable PhotoView in one frame and keeps them pinned to points of the
 * picture. Whenever the photo's display rectangle changes, each marker added through addMarker is
 * moved so its bottom centre sits at the point given by its relative sX/sY. The rectangle is also
 * cached, so addMarker and setMarkerPosition use the same mapping. Glide loads images into one
 * shared target, which also records the opening scale that showFullPicture restores. Taps and long
 * taps become MarkerBean objects passed to the registered listeners.
 */
package com.telvovik.zlgeros.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.telvovik.zlgeros.view.photoview.OnMatrixChangedListener;
import com.telvovik.zlgeros.view.photoview.OnPhotoTapListener;
import com.telvovik.zlgeros.view.photoview.PhotoView;
import com.telvovik.zlgeros.view.photoview.PhotoViewAttacher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 自定义图片View,拥有图片缩放平移,图片局部标点,单击获取坐标点等功效.
 * <p>
 * 用 sX/sY 标示一个点的位置时，保存相对图片大小的相对坐标，只需用当前显示区域的宽，高*sX/sY 再加上其 left/top 就是点的坐标
 */
public class ImageLayout extends FrameLayout implements View.OnClickListener {
    private static final String TAG = "ImageLayout";
    /**
     * Turns true only inside the matrix callback, and only when a layout-ready listener is
     * registered at that moment; nothing resets it.
     */
    public AtomicBoolean isLayoutReady = new AtomicBoolean(false);
    private PhotoView mPhotoView;
    private Matrix mPhotoViewMatrix;
    /**
     * Markers created by addMarker, in insertion order; null until the first addMarker, which the
     * matrix callback checks for.
     */
    private List<ImageMarker> markerList;
    /**
     * Scale PhotoView reports right after an image is set; 0 until the first load finishes.
     */
    private float mScale;
    private RectF mDisplayRect;
    private OnImageClickListener mOnImageClickListener;
    private OnImageLongClickListener mOnImageLongClickListener;
    private OnLayoutReadyListener mOnLayoutReadyListener;
    private OnMarkerClickListener mOnMarkerClickListener;

    public ImageLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public ImageLayout(@NonNull Context context) {
        this(context, null);
    }

    public ImageLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Called from the three-argument constructor, which the other two reach, so the PhotoView is
     * the first child and is drawn beneath every marker added later.
     */
    void initView(Context context) {
        //做一层直接添加photoview的ImageLayout
        mPhotoView = new PhotoView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mPhotoView, layoutParams);
        mPhotoView.setOnMatrixChangeListener(new OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(RectF rect) {
                if (markerList != null && markerList.size() > 0) {
                    for (ImageView markerView : markerList) {
                        // addMarker stores each marker's MarkerOptions as its tag, and the
                        // relative point and size used below come from there.
                        MarkerOptions markerOptions = (MarkerOptions) markerView.getTag();
                        // Example: a rect from (100, 50) to (900, 650) with sX 0.5, sY 0.25 and a
                        // 40 by 60 marker gives newX 400 and newY 150, so x = 100 + 400 - 20 = 480
                        // and y = 50 + 150 - 60 = 140, which puts the marker's bottom centre on
                        // the point.
                        float newX = markerOptions.getSx() * (rect.right - rect.left);
                        float newY = markerOptions.getSy() * (rect.bottom - rect.top);
                        markerView.setX(rect.left + newX - markerOptions.getWidth() / 2);
                        markerView.setY(rect.top + newY - markerOptions.getHeight());
                    }
                }
                // This is the only place mDisplayRect is set. It stays null until the first matrix
                // change, and addMarker and setMarkerPosition rely on it.
                mDisplayRect = rect;
                // The ready listener fires once, on the first matrix change after it is set, and
                // is then cleared so later zooms and pans do not call it again.
                if (mOnLayoutReadyListener != null) {
                    mOnLayoutReadyListener.onLayoutReady();
                    mOnLayoutReadyListener = null;
                    isLayoutReady.set(true);
                }
            }
        });
        mPhotoView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                // The id is the current child count, which includes the PhotoView, so with two
                // markers added a tap gets id "3".
                String id = "" + ImageLayout.this.getChildCount();
                ImageMarker.MarkerBean markerBean = new ImageMarker.MarkerBean(id, x, y);
                if (mOnImageClickListener != null) {
                    mOnImageClickListener.onImageClick(markerBean);
                }
            }
        });
        mPhotoView.setOnPhotoLongTapListener(new PhotoViewAttacher.OnPhotoLongTapListener() {
            @Override
            public void onPhotoLongTap(View view, float x, float y) {
                String id = "" + ImageLayout.this.getChildCount();
                ImageMarker.MarkerBean markerBean = new ImageMarker.MarkerBean(id, x, y);
                if (mOnImageLongClickListener != null) {
                    mOnImageLongClickListener.onImageLongClick(markerBean);
                }
            }
        });
    }

    //添加自定义ImageMarker
    public ImageMarker addMarker(MarkerOptions options) {
        if (markerList == null) {
            markerList = new ArrayList<>();
        }
        if (mPhotoViewMatrix == null) {
            mPhotoViewMatrix = new Matrix();
        }
        // The supp matrix is copied into mPhotoViewMatrix here, but placement below uses
        // mDisplayRect.
        mPhotoView.getSuppMatrix(mPhotoViewMatrix);//拿到photoview 的的显示矩阵
        ImageMarker imageView = new ImageMarker(getContext());//定制化的imageview
        // The float width and height are truncated to whole pixels for the view size, while the
        // placement below uses the unrounded values.
        FrameLayout.LayoutParams layoutParams = new LayoutParams((int) options.getWidth(), (int) options.getHeight());

        imageView.setTag(options);//保存创建来源对象

        // Same mapping as the matrix callback, so a new marker starts where the next zoom or pan
        // would put it.
        float newX = options.getSx() * (mDisplayRect.right - mDisplayRect.left);//转换成屏幕坐标
        float newY = options.getSy() * (mDisplayRect.bottom - mDisplayRect.top);

        imageView.setX(mDisplayRect.left + newX - options.getWidth() / 2);
        imageView.setY(mDisplayRect.top + newY - options.getHeight());

        // ImageMarker checks this flag on each move, so a non-draggable marker still sends
        // onDragStart and its click or drag-end callbacks but is never moved by touch.
        imageView.setDraggable(options.isDraggable());
        addView(imageView, layoutParams);
        markerList.add(imageView);
        return imageView;
    }

    //修改标点位置
    public void setMarkerPosition(ImageMarker imageView, MarkerOptions options) {
        // Only markers made by addMarker move. The tag keeps addMarker's options and the matrix
        // callback repositions from it, so a different options object here lasts only until the
        // next zoom or pan.
        if (markerList.contains(imageView)) {
            float newX = options.getSx() * (mDisplayRect.right - mDisplayRect.left);//转换成屏幕坐标
            float newY = options.getSy() * (mDisplayRect.bottom - mDisplayRect.top);
            float x = mDisplayRect.left + newX - options.getWidth() / 2;
            float y = mDisplayRect.top + newY - options.getHeight();
            imageView.setX(x);
            imageView.setY(y);
        }
    }

    //标点点击事件统一回调
    @Override
    public void onClick(View v) {
        if (mOnMarkerClickListener != null) {
            mOnMarkerClickListener.onMarkerClick(v);
        }
    }

    public void showFullPicture() {
        if (mPhotoView != null) {
            // Returns the picture to the scale recorded when the image was loaded, undoing any
            // zoom since then.
            mPhotoView.setScale(mScale);
        }
    }

    /**
     * Both setImage overloads share simpleTarget, so the loaded image lands in the PhotoView and
     * not on this layout itself.
     */
    public void setImage(String url) {
        Glide.with(getContext()).load(url).into(simpleTarget);
    }

    public void setImage(int id) {
        Glide.with(getContext()).load(id).into(simpleTarget);
    }

    /**
     * One target object serves every load; each delivered image replaces the PhotoView drawable
     * and refreshes mScale.
     */
    SimpleTarget<Drawable> simpleTarget = new SimpleTarget<Drawable>() {
        @Override
        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
            mPhotoView.setImageDrawable(resource);
            mScale = mPhotoView.getScale();//图片刚加载显示时的缩放比例
        }
    };

    public RectF getDisplayRect() {
        return mDisplayRect;
    }

    public OnImageClickListener getOnImageClickListener() {
        return mOnImageClickListener;
    }

    public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
        mOnImageClickListener = onImageClickListener;
    }

    public OnImageLongClickListener getOnImageLongClickListener() {
        return mOnImageLongClickListener;
    }

    public void setOnImageLongClickListener(OnImageLongClickListener onImageLongClickListener) {
        mOnImageLongClickListener = onImageLongClickListener;
    }

    public OnLayoutReadyListener getOnLayoutReadyListener() {
        return mOnLayoutReadyListener;
    }

    public void setOnLayoutReadyListener(OnLayoutReadyListener onLayoutReadyListener) {
        mOnLayoutReadyListener = onLayoutReadyListener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return mOnMarkerClickListener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener onMarkerClickListener) {
        mOnMarkerClickListener = onMarkerClickListener;
    }

    public interface OnImageClickListener {
        void onImageClick(ImageMarker.MarkerBean markerBean);
    }

    public interface OnImageLongClickListener {
        void onImageLongClick(ImageMarker.MarkerBean markerBean);
    }

    public interface OnLayoutReadyListener {
        void onLayoutReady();//图片第一次显示完成时回调一次
    }

    /**
     * Called through this layout's onClick with the clicked view.
     */
    public interface OnMarkerClickListener {
        void onMarkerClick(View v);
    }
}
