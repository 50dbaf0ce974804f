/*
 * Weex component registered as "zlg-image" that hosts an ImageLayout, loads its picture from the
 * src property and reports marker clicks and long clicks to script as events carrying pointId and
 * position. Work that needs a laid-out view is wrapped in an ImageOperationTask and passed to
 * postTask. postTask runs the task at once when the layout is ready and otherwise queues it, and
 * the layout's ready callback drains that queue in order. Two script methods export the rendered
 * layout as Base64 and open the full picture.
 */
package com.telvovik.zlgeros.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.alibaba.weex.plugin.annotation.WeexComponent;
import com.eros.framework.BMWXEnvironment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.adapter.URIAdapter;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.telvovik.zlgeros.util.BitmapUtil;
import com.telvovik.zlgeros.view.ImageLayout;
import com.telvovik.zlgeros.view.ImageMarker;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

@WeexComponent(names = "zlg-image")
public class ZImage extends WXVContainer<ImageLayout> {

    private static final String LOCAL_SCHEME = "bmlocal";
    /**
     * Sources with this scheme are matched case-insensitively and skipped by setSrc, which leaves
     * the current image unchanged.
     */
    private static final String FILE_SCHEME = "Zfile";
    private static final String EVENT_CLICK = "click";
    private static final String EVENT_LONG_CLICK = "longClick";

    private ImageLayout mImageLayout;

    /**
     * FIFO queue of tasks posted before the layout was ready; only execPendingTasks removes them,
     * in posting order.
     */
    private Queue<ImageOperationTask> pendingTasks = new LinkedList<>();

    public ZImage(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected ImageLayout initComponentHostView(@NonNull Context context) {
        // Kept in a field because postTask, setSrc and the script methods all use it; until this
        // runs it is null and posted tasks are queued.
        mImageLayout = new ImageLayout(context);
        mImageLayout.setOnImageClickListener(new ImageLayout.OnImageClickListener() {
            @Override
            public void onImageClick(ImageMarker.MarkerBean bean) {
                Map<String, Object> data = getBeanData(bean);
                getInstance().fireEvent(getRef(), EVENT_CLICK, data);
            }
        });
        mImageLayout.setOnImageLongClickListener(new ImageLayout.OnImageLongClickListener() {
            @Override
            public void onImageLongClick(ImageMarker.MarkerBean bean) {
                Map<String, Object> data = getBeanData(bean);
                getInstance().fireEvent(getRef(), EVENT_LONG_CLICK, data);
            }
        });

        // This callback is the only caller of execPendingTasks, so tasks posted early run once the
        // layout reports ready.
        mImageLayout.setOnLayoutReadyListener(new ImageLayout.OnLayoutReadyListener() {
            @Override
            public void onLayoutReady() {
                execPendingTasks();
            }
        });
        return mImageLayout;
    }

    public void postTask(ImageOperationTask task) {
        // Tasks run immediately only when the layout exists and its isLayoutReady flag is set;
        // otherwise they wait in the queue.
        if (mImageLayout == null || !mImageLayout.isLayoutReady.get()) {
            pendingTasks.offer(task);
        } else {
            task.execute(mImageLayout);
        }
    }

    private void execPendingTasks() {
        while (!pendingTasks.isEmpty()) {
            // The task is polled before the null check, so a task reached while the layout is null
            // is removed without running.
            ImageOperationTask task = pendingTasks.poll();
            if (task != null && mImageLayout != null) {
                task.execute(mImageLayout);
            }
        }
    }

    private Map<String, Object> getBeanData(ImageMarker.MarkerBean bean) {
        Map<String, Object> data = new HashMap<>();
        data.put("pointId", bean.id);
        float[] position = {bean.sx, bean.sy};
        data.put("position", position);
        return  data;
    }

    public ImageLayout getImageLayout() {
        return mImageLayout;
    }

    @WXComponentProp(name = "src")
    public void setSrc(String src) {
        if (src != null) {
            WXSDKInstance instance = getInstance();
            Uri rewrite = instance.rewriteUri(Uri.parse(src), URIAdapter.IMAGE);
            String scheme = rewrite.getScheme();
            if (LOCAL_SCHEME.equalsIgnoreCase(scheme)){
                String url = BMWXEnvironment.loadBmLocal(getContext(), rewrite);
                mImageLayout.setImage(url);
            } else if ("local".equalsIgnoreCase(scheme)) {
                List<String> path = rewrite.getPathSegments();
                if (path.size() == 1) {
                    mImageLayout.setImage(getDrawableResourcesId(path.get(0)));
                }
            } else if (!FILE_SCHEME.equalsIgnoreCase(scheme)) {
                mImageLayout.setImage(src);
            }
        }
    }

    @JSMethod(uiThread = false)
    public void getViewBase64(JSCallback js) {
        // Runs off the UI thread; the size is read before recycle, and the callback receives
        // width, height and base64String.
        Bitmap bitmap = BitmapUtil.loadBitmapFromView(mImageLayout);
        String data = BitmapUtil.bitmapToBase64(bitmap);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.recycle();
        Map<String, Object> result = new HashMap<>();
        result.put("width", width);
        result.put("height", height);
        result.put("base64String", data);
        js.invoke(result);
    }

    @JSMethod(uiThread = true)
    public void showFullPicture() {
        // Does nothing if called before the host view has been created.
        if (mImageLayout != null) {
            mImageLayout.showFullPicture();
        }
    }

    private int getDrawableResourcesId(String img) {
        Resources mResources = this.getContext().getResources();
        // Resources.getIdentifier returns 0 when the app has no drawable of that name.
        return mResources.getIdentifier(img, "drawable", this.getContext().getPackageName());
    }

    /**
     * Unit of work that needs the ImageLayout; it is posted through postTask, so it waits until
     * the layout is ready.
     */
    interface ImageOperationTask {
        void execute(ImageLayout imageLayout);
    }
}
