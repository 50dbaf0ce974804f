/*
 * Lets a Weex component attach a widget of type T to a parent image once that image is ready.
 * Calls to execAfterWidgetReady made before setWidget are held by name and run in insertion order
 * when setWidget supplies the widget; later calls run at once. Image-level work goes to the parent
 * ZImage through postImageOperationTask.
 */
package com.telvovik.zlgeros.component;

import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 挂在 zlg-image 上的部件(如标点)的基类: 部件要等图片布局好后才创建,
 * 之前到来的操作按名字暂存(同名只留最后一个), 部件就绪后依次执行.
 */
public abstract class AbstractImageWidget<T> extends WXComponent<View> {
    private T mWidget;
    /**
     * Putting a name again replaces its runnable but keeps its first slot: queuing a, b, then a
     * again replays the second a, then b.
     */
    private Map<String, Runnable> mPendingRunnables = new LinkedHashMap<>();

    public AbstractImageWidget(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    /**
     * 交给父图片组件执行, 图片布局未就绪时由它排队.
     */
    protected void postImageOperationTask(ZImage image, ZImage.ImageOperationTask task) {
        image.postTask(task);
    }

    public T getWidget() {
        return mWidget;
    }

    /**
     * 设置部件, 并执行等待它的操作.
     */
    protected void setWidget(T widget) {
        mWidget = widget;
        for (Runnable runnable : mPendingRunnables.values()) {
            runnable.run();
        }
        mPendingRunnables.clear();
    }

    /**
     * 部件已存在时立即执行, 否则按名字暂存到部件就绪.
     */
    protected void execAfterWidgetReady(String name, Runnable runnable) {
        if (mWidget != null) {
            runnable.run();
        } else {
            mPendingRunnables.put(name, runnable);
        }
    }
}
