/*
 * Drives the app by hand under Robolectric. It launches the main activity on a Home.js route and
 * attaches a page that prints every fired event as JSON. Through that page it writes and reads a
 * file with ZFileModule, then shows a ZImage with one ZImageMarker. The marker is built after the
 * image has its view, because it takes the image as its parent. The run idles the main looper
 * until the marker has been measured, then prints positions and taps twice.
 */
package com.telvovik.zlgeros;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.eros.framework.activity.AbstractWeexActivity;
import com.eros.framework.activity.MainActivity;
import com.eros.framework.model.RouterModel;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.dom.WXDomObject;
import com.telvovik.zlgeros.component.ZImage;
import com.telvovik.zlgeros.component.ZImageMarker;
import com.telvovik.zlgeros.module.ZFileModule;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn -q test -Dtest=ExamplePage): starts the app, opens the page
 * activity and does a page's part, printing what it gets back. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamplePage {

    @Test
    public void run() throws InterruptedException {
        Intent intent = new Intent().putExtra(AbstractWeexActivity.ROUTER_PARAM, new RouterModel("local:///pages/Home.js"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("app started, page " + activity.getRouterParam().url);
        // Overriding fireEvent turns each event the components send to the page into a printed
        // line.
        WXSDKInstance page = new WXSDKInstance(activity) {
            @Override
            public void fireEvent(String ref, String type, Map<String, Object> data) {
                System.out.println("event " + ref + "." + type + " " + JSON.toJSONString(data));
            }
        };
        activity.addPage(page);

        ZFileModule zfile = new ZFileModule();
        page.addModule(zfile);
        zfile.writeFile("{\"fileName\":\"notes/hello.txt\",\"fileType\":1,\"data\":\"hello from the page\"}", print("zfile.writeFile"));
        // Reads back the name and type just written, so the printed result shows what the write
        // stored.
        zfile.readFile("{\"fileName\":\"notes/hello.txt\",\"fileType\":1}", print("zfile.readFile"));

        ZImage image = new ZImage(page, new WXDomObject("image", 400, 300), null);
        image.createView();
        // Fixing the host view at 400×300 gives the image a size to lay out in, which the marker
        // needs to find its place.
        activity.setContentView(image.getHostView(), new ViewGroup.LayoutParams(400, 300));
        image.setProperty("src", "local:///back");
        WXDomObject markerDom = new WXDomObject("marker", 40, 40);
        markerDom.getAttrs().put("src", "local:///back");
        markerDom.getAttrs().put("markerPosition", "[0.5,0.5]");
        markerDom.getAttrs().put("pointId", "p1");
        markerDom.getAttrs().put("draggable", true);
        ZImageMarker marker = new ZImageMarker(page, markerDom, image);
        marker.createView();
        // Idles the main looper every 10 ms, up to 500 times (about 5 s), until the marker view
        // exists and has a width.
        for (int i = 0; i < 500 && (marker.getWidget() == null || marker.getWidget().getWidth() == 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("image shown at " + image.getImageLayout().getDisplayRect().toShortString()
                + ", marker at " + marker.getWidget().getX() + "," + marker.getWidget().getY());
        // The tests find a 300×300 rect from left 50 for this source, so (100, 75) falls on the
        // image. (200, 130) falls inside the 40×40 marker, which sits bottom-centred on the point
        // (200, 150).
        tap(image.getHostView(), 100, 75);
        tap(image.getHostView(), 200, 130);
    }

    /**
     * Both callback paths print the same line, since invokeAndKeepAlive goes through invoke.
     */
    private static JSCallback print(final String name) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + " -> " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp and go straight to the view, so the pair reads as an
        // instant tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
