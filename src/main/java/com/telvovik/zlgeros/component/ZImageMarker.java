/*
 * Weex component registered as "zlg-image-marker" that places a marker on the ImageLayout of its
 * parent ZImage; its own host view is only a ViewStub. When the component is nested in a ZImage,
 * initMarker reads src, markerPosition, pointId and draggable plus the layout size, then posts a
 * task. That task adds the marker, loads its drawable through Glide, attaches listeners and stores
 * the marker as the widget. Later property changes run through execAfterWidgetReady and edit the
 * MarkerOptions held in the marker's tag.
 */
package com.telvovik.zlgeros.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;

import com.alibaba.weex.plugin.annotation.WeexComponent;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.eros.framework.BMWXEnvironment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.adapter.URIAdapter;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.telvovik.zlgeros.view.ImageLayout;
import com.telvovik.zlgeros.view.ImageMarker;
import com.telvovik.zlgeros.view.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

@WeexComponent(names = "zlg-image-marker")
public class ZImageMarker extends AbstractImageWidget<ImageMarker> {

    private static final String LOCAL_SCHEME = "bmlocal";
    private static final String FILE_SCHEME = "Zfile";
    private static final String EVENT_CLICK = "click";
    private static final String EVENT_DRAG_END = "dragEnd";
    private static final String POSITION = "markerPosition";

    /**
     * Taken from the component's Weex layout when the host view is made and passed to the marker
     * as its width and height.
     */
    private float mMarkerWidth;
    private float mMarkerHeight;


    private ImageMarker.MarkerBean mMarkerBean = new ImageMarker.MarkerBean();

    public ZImageMarker(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected View initComponentHostView(@NonNull Context context) {
        // A marker is built only when the direct parent is a ZImage; the ViewStub is returned in
        // every case because the visible marker lives in the parent's layout.
        if (getParent() != null && getParent() instanceof ZImage) {
            initMarker();
        }
        return new ViewStub(context);
    }

    private void initMarker() {
        mMarkerWidth = getLayoutWidth();
        mMarkerHeight = getLayoutHeight();
        try {
            final String src = (String) getDomObject().getAttrs().get("src");
            // markerPosition is a JSON array such as "[0.5, 0.25]", which gives sx 0.5 and sy
            // 0.25; optDouble yields NaN for a missing entry. If the attribute is absent, toString
            // throws, the catch prints the error and no marker is added.
            final String position = getDomObject().getAttrs().get(POSITION).toString();
            JSONArray pos = new JSONArray(position);
            final float sx = (float) pos.optDouble(0);
            final float sy = (float) pos.optDouble(1);
            // A template may give the id as a number and the flag as the text "true".
            final Object id = getDomObject().getAttrs().get("pointId");
            final String pointId = id == null ? null : id.toString();
            // Text equal to "true" in any case gives true; a missing attribute becomes the text
            // "null" and so gives false.
            final Boolean draggable = Boolean.valueOf(String.valueOf(getDomObject().getAttrs().get("draggable")));
            // The attribute values are captured as finals now, so the task uses them even if it
            // runs later.
            postImageOperationTask((ZImage) getParent(), new ZImage.ImageOperationTask() {
                @Override
                public void execute(ImageLayout imageLayout) {
                    MarkerOptions options = new MarkerOptions();
                    options.setSrc(src);
                    options.setSx(sx);
                    options.setSy(sy);
                    options.setWidth(mMarkerWidth);
                    options.setHeight(mMarkerHeight);
                    options.setPointId(pointId);
                    options.setDraggable(draggable);
                    ImageMarker marker = imageLayout.addMarker(options);
                    setMarkerDrawable(marker, src);
                    setImageMarkerListeners(marker);
                    // setWidget comes after options, drawable request and listeners are in place,
                    // so getWidget in the setters below returns a set-up marker.
                    setWidget(marker);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setImageMarkerListeners(ImageMarker marker) {
        marker.setOnMarkerDragListener(new ImageMarker.OnMarkerDragListener() {
            @Override
            public void onDragStart(MotionEvent event, View view) {
            }

            @Override
            public void onDragging(MotionEvent event, View view) {
            }

            @Override
            public void onDragEnd(MotionEvent event, View view, int left, int top) {
                MarkerOptions options = (MarkerOptions) view.getTag();
                ZImage zImage = (ZImage) getParent();
                ImageLayout imageLayout = zImage.getImageLayout();
                RectF rect = imageLayout.getDisplayRect();
                float imageWidth = rect.width();
                float imageHeight = rect.height();
                float sx = ((left + options.getWidth() / 2F) - rect.left) / imageWidth;
                float sy = ((top + options.getHeight()) - rect.top) / imageHeight;
                // Writing back into the tag's options makes later click and dragEnd events report
                // the new position.
                options.setSx(sx);
                options.setSy(sy);
                Map<String, Object>eventData = getEventData(options);
                getInstance().fireEvent(getRef(), EVENT_DRAG_END, eventData);
            }
        });

        marker.setOnMarkerClickListener(new ImageMarker.OnMarkerClickListener() {
            @Override
            public void onClick(View view) {
                // Options are read from the view tag at click time, so the event carries the
                // latest pointId and position.
                MarkerOptions options = (MarkerOptions) view.getTag();
                Map<String, Object> eventData = getEventData(options);
                getInstance().fireEvent(getRef(), EVENT_CLICK, eventData);
            }
        });
    }

    /**
     * Same payload shape as ZImage's marker events: pointId plus a two-float position array [sx,
     * sy].
     */
    private Map<String, Object> getEventData(MarkerOptions options) {
        Map<String, Object> event = new HashMap<>();
        event.put("pointId", options.getPointId());
        float[] value = new float[]{options.getSx(), options.getSy()};
        event.put("position", value);
        return event;
    }


    private void setMarkerDrawable(final ImageMarker imageMarker, final String src) {
        // Glide loads asynchronously, and the drawable is set on the marker only when this target
        // receives it.
        SimpleTarget<Drawable> simpleTarget = new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                imageMarker.setImageDrawable(resource);

            }
        };
        // The scheme rules match ZImage.setSrc, except that the image is loaded through Glide. A
        // null src, the Zfile scheme, or a local path without exactly one segment leaves the
        // current drawable.
        if (src != null) {
            WXSDKInstance instance = getInstance();
            Uri rewrite = instance.rewriteUri(Uri.parse(src), URIAdapter.IMAGE);
            String scheme = rewrite.getScheme();
            if (LOCAL_SCHEME.equalsIgnoreCase(scheme)){
                String url = BMWXEnvironment.loadBmLocal(getContext(), rewrite);
                Glide.with(getContext()).load(url).into(simpleTarget);
            } else if ("local".equalsIgnoreCase(scheme)) {
                List<String> path = rewrite.getPathSegments();
                if (path.size() == 1) {
                    Glide.with(getContext()).load(getDrawableResourcesId(path.get(0))).into(simpleTarget);
                }
            } else if (!FILE_SCHEME.equalsIgnoreCase(scheme)) {
                Glide.with(getContext()).load(src).into(simpleTarget);
            }
        }

    }

    private int getDrawableResourcesId(String img) {
        Resources mResources = this.getContext().getResources();
        // Returns 0 when the app has no drawable of that name.
        return mResources.getIdentifier(img, "drawable", this.getContext().getPackageName());
    }

    @WXComponentProp(name = "src")
    public void setSrc(final String src) {
        // Wrapped in execAfterWidgetReady because the widget is set only inside initMarker's
        // posted task.
        execAfterWidgetReady("setSrc", new Runnable() {
            @Override
            public void run() {
                ImageMarker marker = getWidget();
                setMarkerDrawable(marker, src);
            }
        });
    }

    @WXComponentProp(name = "markerPosition")
    public void setPosition(final String position) {
        execAfterWidgetReady("setPosition", new Runnable() {
            @Override
            public void run() {
                try {
                    // Malformed JSON throws before the options change, so the marker keeps its old
                    // position. Valid values update the tag, and the parent layout moves the
                    // marker to match.
                    JSONArray pos = new JSONArray(position);
                    final float sx = (float) pos.optDouble(0);
                    final float sy = (float) pos.optDouble(1);
                    MarkerOptions options = (MarkerOptions) getWidget().getTag();
                    options.setSx(sx);
                    options.setSy(sy);
                    ZImage zImage = (ZImage) getParent();
                    ImageLayout imageLayout = zImage.getImageLayout();
                    imageLayout.setMarkerPosition(getWidget(), options);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @WXComponentProp(name = "pointId")
    public void setPointId(final String id) {
        execAfterWidgetReady("setPointId", new Runnable() {
            @Override
            public void run() {
                MarkerOptions options = (MarkerOptions) getWidget().getTag();
                // Only the stored options change, which alters the pointId in later events;
                // nothing is redrawn.
                options.setPointId(id);
            }
        });
    }

    @WXComponentProp(name = "draggable")
    public void setDraggable(final Boolean draggable) {
        execAfterWidgetReady("setDraggable", new Runnable() {
            @Override
            public void run() {
                MarkerOptions options = (MarkerOptions) getWidget().getTag();
                // The flag is stored in the options first and then applied to the marker view from
                // them, so the two agree.
                options.setDraggable(draggable);
                getWidget().setDraggable(options.isDraggable());
            }
        });
    }
}
